// Pending: passes run alone (-Dtest=PushMessagesTest) but not after another signed-in test in the same JVM:
// the account and XMPP session of the earlier test stay in the app's singletons (stale REST token).
package com.rallavik.messenger.backup

import com.google.firebase.messaging.RemoteMessage
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.firebase.FirebaseService
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Push through the Firebase stand-in: the device token is registered, a licence push re-checks it. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @Test
    fun theTokenIsRegisteredAndAValidateLicencePushRunsTheCheck() {
        val token = SignedIn.asUser("alice", level = 5, xmpp = true).userWebLogin!!.token
        until { com.rallavik.messenger.events.SessionManager.getInstance().account?.userToken == token }   // the profile the XMPP login loads
        val push = Robolectric.buildService(FirebaseService::class.java).create().get()

        push.onNewToken("token-of-this-device")
        until { GeneralPreferences.getFirebaseToken() == "token-of-this-device" }

        ChatDatabase.getUserStorage().clearExpirate()
        push.onMessageReceived(RemoteMessage(mapOf("action_session" to "qbitsapp.chat.validate.license")))
        until { ChatDatabase.getUserStorage().getExpirate() == 1 }
    }
}
