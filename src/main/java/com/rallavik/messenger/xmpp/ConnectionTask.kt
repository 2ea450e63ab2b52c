package com.rallavik.messenger.xmpp

import com.orhanobut.logger.Logger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.jivesoftware.smack.tcp.XMPPTCPConnection

/**
 * Connects [connection] and logs in with the credentials of its configuration. Status goes to 2
 * while connecting and 3 while logging in; the connection listener sets 1 once authenticated. Any
 * failure closes the connection and sets -1, so the next connection test starts over.
 */
class ConnectionTask(
    private val connection: XMPPTCPConnection,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    private val manager: ConnectionManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            manager.connectionStatus = 2
            if (!connection.isConnected) {
                connection.connect()
            }
            manager.connectionStatus = 3
            if (!connection.isAuthenticated) {
                connection.login()
            }
        } catch (e: Exception) {
            Logger.e(e, "connection or login failed")
            manager.connectionStatus = -1
            if (connection.isConnected) {
                connection.disconnect()
            }
        }
    }
}
