/*
 * Shared no-op default for optional no-argument handlers.
 */
package app.media.permission

object NoOpAction : () -> Unit {
    override fun invoke() {}

}
