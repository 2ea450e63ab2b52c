/*
 * Keeps the XMPP connection alive from a job or started service: on creation, on each start and on
 * each piece of work it briefly goes foreground, sets up Smack's alarm-based server ping and opens
 * the session with stored credentials on a background thread. Being sticky, it is recreated after
 * the system kills it, and on destruction it tears down the ping manager and broadcasts the start
 * action.
 */
package com.rallavik.messenger.xmpp

import android.content.Intent
import android.os.IBinder
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.utils.AppException
import com.orhanobut.logger.Logger
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager
import org.jetbrains.anko.doAsync

class XmppService : JobIntentService() {
    override fun onCreate() {
        super.onCreate()
        showForegroundNotification()
    }

    override fun onDestroy() {
        ServerPingWithAlarmManager.onDestroy()
        sendBroadcast(Intent("com.rallavik.messenger.start"))
        Logger.i("XmppService destroyed")
    }

    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)

    override fun onHandleWork(intent: Intent) {
        showForegroundNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showForegroundNotification()
        return START_STICKY
    }

    private fun showForegroundNotification() {
        ServerPingWithAlarmManager.onCreate(this)
        val builder = NotificationCompat.Builder(ApplicationSingleton.getContext(), "other").apply {
            setPriority(NotificationCompat.PRIORITY_MIN)
            setSmallIcon(R.mipmap.group)
            setWhen(0)
        }
        startForeground(288, builder.build())
        connectInBackground()
        // This runs right after the connection task is queued, not after it finishes, so the
        // notification is removed almost at once.
        stopForeground(true)
    }

    // Opens the XMPP session with the stored credentials off the main thread
    private fun connectInBackground() {
        Logger.i("starting XmppService")
        doAsync {
            try {
                val store = ChatDatabase.getAuthGate().readCredentials(ChatDatabase.getInstance().getDatabase()) ?: return@doAsync
                // Both stored values must be non-empty; otherwise no session is started and
                // nothing is logged.
                if (store[0].isNotEmpty() && store[1].isNotEmpty()) {
                    ConnectionManager.getInstance().startSession(store[0], store[1])
                }
            } catch (e: AppException.SilentException) {
                // Only SilentException is caught and logged here; any other exception propagates
                // out of the background block.
                Logger.e(" $e")
            }
        }
    }

}
