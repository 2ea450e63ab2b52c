/*
 * Turns taps on the call notification into call events: it reads the intent's "action" extra. A
 * decline or hang-up cancels the call notification and then posts a CallTimeFormatter event on the
 * default EventBus. An answer posts a CallNotificationHelper event instead.
 */
package com.rallavik.messenger.voip.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.rallavik.messenger.call.notification.VoiceCallNotifier
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

class ActionCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent or extra becomes the text "null", which matches no branch, so the
        // broadcast is only logged.
        val action = intent?.getStringExtra("action").toString()
        Logger.i("\uD83D\uDCDE VoiceCall  │ Call Notification $action")
        when (action) {
            "declined_call" -> {
                VoiceCallNotifier.getInstance().cancelCallNotification()
                EventBus.getDefault().post(CallTimeFormatter())
            }
            "answer_call" -> EventBus.getDefault().post(CallNotificationHelper())
            "end_call" -> {
                VoiceCallNotifier.getInstance().cancelCallNotification()
                EventBus.getDefault().post(CallTimeFormatter())
            }

        }
    }

}
