/*
 * Shared no-op default for optional handlers that take a permission array.
 */
package app.media.permission

object NoOpStringArrayHandler : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {

    }
}
