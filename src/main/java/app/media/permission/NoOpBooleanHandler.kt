/*
 * Shared no-op default for optional handlers that take a Boolean.
 */
package app.media.permission

object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(deniedBySystem: Boolean) {}

}
