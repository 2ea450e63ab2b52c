package com.rallavik.messenger.backup

import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.firebase.FirebaseService
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import java.util.UUID
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/** Push through the Firebase stand-in: the device token is registered, licence pushes, room notices. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @After
    fun disconnect() = ConnectionManager.getInstance().disconnect()

    @Test
    fun theTokenIsRegisteredAndAValidateLicencePushRunsTheCheck() {
        val token = SignedIn.asUser("alice", level = 5, xmpp = true).userWebLogin!!.token
        // Matching the REST token tells the profile of this login apart from one left by an
        // earlier test.
        until { com.rallavik.messenger.events.SessionManager.getInstance().account?.userToken == token }   // the profile the XMPP login loads
        val push = Robolectric.buildService(FirebaseService::class.java).create().get()

        push.onNewToken("token-of-this-device")
        // The token is stored asynchronously, so it is waited for.
        until { GeneralPreferences.getFirebaseToken() == "token-of-this-device" }

        ChatDatabase.getUserStorage().clearExpirate()
        push.onMessageReceived(RemoteMessage(mapOf("action_session" to "qbitsapp.chat.validate.license")))
        // The REST replacement refuses the licence, which sets the expired flag to 1.
        until { ChatDatabase.getUserStorage().getExpirate() == 1 }
    }

    @Test
    fun aRenewalPushFindsTheLicenceBlockedAndHomeShowsThePaymentDialog() {
        val token = SignedIn.asUser("alice", level = 5, xmpp = true).userWebLogin!!.token
        until { SessionManager.getInstance().account?.userToken == token }
        ChatDatabase.getUserStorage().clearExpirate()
        // The last check is set to now so HomeActivity's own daily check does not run and the
        // dialog comes only from the push.
        ChatDatabase.getUserStorage().setLastUpdateExpiration(System.currentTimeMillis())   // Home's daily check is not due
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val push = Robolectric.buildService(FirebaseService::class.java).create().get()

        push.onMessageReceived(RemoteMessage(mapOf("action_session" to "qbitsapp.chat.renovation.license")))
        // the refusal's add-on: its message and the count of refused checks
        val message = Regex("The last payment for your licence failed \\(attempt [1-9]\\d*\\)\\. (?!null$)\\S.*")
        // With no dialog or no message view the text is empty, which never matches, so until keeps
        // polling.
        until { message.matches(ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: "") }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, ChatDatabase.getUserStorage().getExpirate())
        until { home.findViewById<View>(R.id.licenseExpiredView).visibility == View.VISIBLE }
    }

    @Test
    fun aRoomNoticeEntersTheRoomAndBookmarksIt() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { SessionManager.getInstance().account != null }
        val bob = SignedIn.smack("bob")
        try {
            // bob's room, alice a member; alice's app knows its chat but is not in the room
            val room = JidCreate.entityBareFrom("push-${UUID.randomUUID()}@chat.qbitschat-cloud")
            val atBob = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room)
            // makeInstant accepts the default configuration so the room opens at once.
            atBob.create(Resourcepart.from("bob")).makeInstant()
            atBob.grantMembership(JidCreate.bareFrom("alice@xmpp-service"))
            // Alice's app learns of the group chat without joining it, so only the push can put
            // her in the room.
            ChatManager2.getInstance().addChat(RallavikChat.createGroupChat(JidRallavik(room), SessionManager.getInstance().account!!.jid!!))
            val push = Robolectric.buildService(FirebaseService::class.java).create().get()

            // The push carries just the room's local part as dialog_id inside the extraData JSON.
            push.onMessageReceived(RemoteMessage(mapOf("extraData" to JSONObject().put("dialog_id", room.localpart.toString()).toString())))
            // Alice's occupant nickname ends in "|alice", seen from bob's side of the room.
            until { atBob.occupants.any { it.resourceOrEmpty.toString().endsWith("|alice") } }
            assertTrue(GroupChatManager.getInstance().bookmarkManager!!.bookmarkedConferences.any { it.jid == room && it.isAutoJoin })
        } finally {
            // Bob's connection is closed even when an assertion fails.
            bob.disconnect()
        }
    }
}
