/*
 * Acts as a function-typed callback for connection tests. On IN_THRESHOLD it waits the remaining
 * threshold time in a GlobalScope coroutine and then tests again with argument true; other
 * statuses are ignored.
 */
package com.rallavik.messenger.network.receivers

import com.rallavik.messenger.xmpp.ConnectionManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ConnectionTestListener : (ConnectionManager.ConnectionStatus) -> Unit {
    override fun invoke(testConnectionResult: ConnectionManager.ConnectionStatus) {
        onConnectionTested(testConnectionResult)
    }

    fun onConnectionTested(testConnectionResult: ConnectionManager.ConnectionStatus) {
        if (testConnectionResult == ConnectionManager.ConnectionStatus.IN_THRESHOLD) {
            GlobalScope.launch {
                // Read when the coroutine starts; a zero or negative value makes delay return at
                // once.
                val toWait: Long = ConnectionManager.getInstance().getThresholdRemaining()
                delay(toWait)
                ConnectionManager.getInstance().testConnection(true)
            }
        }
    }
}
