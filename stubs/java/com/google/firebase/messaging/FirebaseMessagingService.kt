// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push is a Google service that
// can't be had here): a plain started service; onNewToken and onMessageReceived are called only
// by whoever delivers a token or a RemoteMessage to it (tests), never by a push server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
