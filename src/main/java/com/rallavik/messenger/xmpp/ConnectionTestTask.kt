package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.ConnectionManager.ConnectionStatus
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Tests the connection of [manager] and puts the outcome in [result], then hands it to [callback]:
 * CONNECTED when authenticated; otherwise, with [backgroundLogin], the connection is re-established
 * (the existing one reconnected, or a new login with the stored credentials) and the result is
 * NOT_CONNECTED_AND_RECONNECTING; without it, or without credentials, NOT_CONNECTED.
 */
class ConnectionTestTask(
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    private val manager: ConnectionManager,
    private val backgroundLogin: Boolean,
    private val result: Ref.ObjectRef<ConnectionStatus>,
    private val callback: ((ConnectionStatus) -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val connection = manager.connection
        result.element = when {
            connection != null && connection.isAuthenticated && manager.connectionStatus == 1 -> ConnectionStatus.CONNECTED
            !backgroundLogin || manager.username.isEmpty() -> ConnectionStatus.NOT_CONNECTED
            else -> {
                if (connection != null && !connection.isAuthenticated) {
                    if (connection.isConnected) {
                        connection.disconnect()
                    }
                    manager.connect()
                } else {
                    manager.login(manager.username, manager.password, manager.userToken)
                }
                ConnectionStatus.NOT_CONNECTED_AND_RECONNECTING
            }
        }
        callback?.invoke(result.element)
    }
}
