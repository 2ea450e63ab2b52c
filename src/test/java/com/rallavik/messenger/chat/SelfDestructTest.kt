/*
 * Covers timed and read-once messages in the chat with bob. bobSaysSecret logs bob in over REST,
 * fetches alice's public key and encrypts the text with it. It then sends the text as a
 * TextMessage carrying the self-destruction value and waits until ChatRepository has the stanza.
 * Opening is checked through ChatRepository.listStanzaIds, which must gain the id once a timed
 * message is opened or read, and destruction through the stored messageType, which must become
 * DELETED. The timer tests sleep past the 4 s timer in real time and then advance the main looper
 * by 5 s before they check.
 */
package com.rallavik.messenger.chat

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.SelfDestructionActivity
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.privacy.ReadAndGoActivity
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.api.requests.RequestUserKey
import com.rallavik.messenger.ui.components.HiddenTextView
import com.rallavik.messenger.ui.components.NumberPicker
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.TextMessage
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.DisplayedMarkerMessage
import java.time.Duration
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Self-destructing (timer) and read-once messages in the chat with bob. */
@RunWith(RobolectricTestRunner::class)
class SelfDestructTest : AliceAndBob() {
    /** Bob sends [text] with the self-destruction value [seconds] (604801: read once), sealed for alice. */
    private fun bobSaysSecret(text: String, seconds: Int): Message {
        val mobileId = java.util.UUID.randomUUID().toString()
        val login = SignedIn.restLogin("bob", mobileId)
        // Alice's public key is fetched with bob's REST token and the same mobile id; body()!!
        // fails the test if the response has no body.
        val alicePublic = SignedIn.api.getJidKey(login.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/keys/public/userKey/jid/",
                RequestUserKey("alice@xmpp-service", 1)).execute().body()!!.publicKey
        // Only the ciphertext goes into the message body; seconds is passed as the message's
        // self-destruction value.
        val secret = TextMessage(Message.Type.chat, "bob", CryptoHelper.encryptWithPublicKey(text, alicePublic), "text", seconds, 1).build()
                .apply { setTo(JidCreate.entityBareFrom("alice@xmpp-service")) }
        bob.sendStanza(secret)
        // Polls up to 100 times, idling 100 ms while the message is missing. Once the message is
        // stored, the remaining rounds do nothing, and the method returns even if it never
        // arrives.
        repeat(100) { if (!ChatRepository.getInstance().hasMessage(secret.stanzaId)) idle(100) }
        return secret
    }

    /** Taps the lock of the row of [id] (a secret message shows a lock until it is opened). */
    private fun tapLock(chat: ChatActivity, id: String) {
        val list = messages(chat)
        val adapter = list.adapter as MessageListAdapter
        val position = (0 until adapter.itemCount).first { adapter.getChatMessage(it).id == id }
        // The !! fails if the row is not laid out; the lock is clicked only once, with no retry.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.lockButton).performClick()
    }

    /** The stored row of message [id]: its type, body and status. */
    private fun stored(id: String) = com.rallavik.messenger.database.ChatDatabase.getInstance().getDatabase()
            .rawQuery("select messageType, body, status from messages where id = ?", arrayOf(id))
            .use { it.moveToFirst(); Triple(it.getString(0), it.getString(1), it.getInt(2)) }

    /**
     * Searches all descendants depth first, in child order; a view that matches the type is not
     * searched any further inside.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): List<T> = (0 until childCount).map { getChildAt(it) }
            .flatMap { if (type.isInstance(it)) listOf(type.cast(it)) else if (it is ViewGroup) it.find(type) else emptyList() }

    @Test
    fun timerIsSetFromTheChatsOptionsSheet() {
        bobSays("Hola")
        val chat = openChatWithBob()
        chat.findViewById<View>(ViewIds.moreButton).performClick()
        idle()
        // single() fails unless exactly one options sheet is shown after the more button is
        // clicked.
        val sheet = chat.supportFragmentManager.fragments.filterIsInstance<MultimediaBottomSheetDialogFragment>().single()
        sheet.requireView().findViewById<View>(R.id.selfdestruction_option).performClick()
        idle(300)
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(SelfDestructionActivity::class.java.name, open.component!!.className)

        val screen = start(SelfDestructionActivity::class.java, open)
        screen.findViewById<View>(R.id.selfdestruction_option).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks list position 1, the dialog's second entry; once it is confirmed, the timer row
        // must be visible.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.timer_option).visibility)

        screen.findViewById<View>(R.id.timer_option).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.window!!.decorView as ViewGroup).find(NumberPicker::class.java).single().value = 5
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(300)
        // The picked 5 must be stored as the chat's selfDestruction and shown through
        // formatRelativeTime(5).
        assertEquals(5, ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.selfDestruction)
        assertEquals(com.rallavik.messenger.utils.ChatUtils.formatRelativeTime(5), screen.findViewById<TextView>(R.id.subtitle_timer_option).text.toString())
        // each row reads its title, then its value
        fun row(id: Int) = screen.findViewById<ViewGroup>(id).find(TextView::class.java).map { it.text.toString() }
        assertEquals(listOf(screen.getString(R.string.SelfDestructionOptionTitle), screen.getString(R.string.SelfDestructionLockOptionSelfdestruction)), row(R.id.selfdestruction_option))
        assertEquals(listOf(screen.getString(R.string.SelfDestructionTimerTitle), com.rallavik.messenger.utils.ChatUtils.formatRelativeTime(5)), row(R.id.timer_option))
    }

    @Test
    fun openedTimedMessageIsDestroyedWhenItsTimerRunsOut() {
        val secret = bobSaysSecret("Esto se borra", 4)
        val chat = openChatWithBob()
        tapLock(chat, secret.stanzaId)
        // opened: its destruction date is stored (4 s on), and its one row shows the text in place of the lock
        repeat(50) { if (secret.stanzaId !in ChatRepository.getInstance().listStanzaIds()) idle(100) }
        assertTrue(secret.stanzaId in ChatRepository.getInstance().listStanzaIds())
        idle(500)
        val list = messages(chat)
        // Exactly one adapter position may hold the id, so opening must replace the locked row and
        // not add a second one.
        val rows = (0 until list.adapter!!.itemCount).filter { (list.adapter as MessageListAdapter).getChatMessage(it).id == secret.stanzaId }
        assertEquals(1, rows.size)
        assertEquals("Esto se borra", list.findViewHolderForAdapterPosition(rows.single())!!.itemView.findViewById<TextView>(R.id.message_text).text.toString())
        assertEquals("text", ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.lastMessageType)

        // A real sleep past the 4 s timer, then the main looper is moved 5 s on so that work
        // scheduled there also runs.
        Thread.sleep(4100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idle(500)
        assertEquals("DELETED", stored(secret.stanzaId).first)
        assertEquals("", ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.lastMessageType)
    }

    @Test
    fun ownTimedMessageIsDestroyedOnlyAfterBobHasReadIt() {
        val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
        ChatManager2.getInstance().setChatPosition(chat, 4)
        MessageSender.getInstance().sendText(chat, "Léelo y se borra", null)
        // The text is picked up on bob's side with bob's private key; the returned stanza's id
        // ties the later checks to it.
        val mine = com.rallavik.messenger.xmpp.Bob.gets(atBob, SignedIn.restLogin("bob").privateKey!!, "Léelo y se borra")
        idle(500)
        // Before bob's read marker arrives, the own message must not be listed: its countdown is
        // not running yet.
        assertFalse(mine.stanzaId in ChatRepository.getInstance().listStanzaIds())

        // A displayed marker from bob for that stanza id, addressed to the bare jid the message
        // came from.
        bob.sendStanza(DisplayedMarkerMessage(Message.Type.chat, mine.stanzaId, 1).build().apply { setTo(mine.from.asBareJid()) })
        repeat(50) { if (mine.stanzaId !in ChatRepository.getInstance().listStanzaIds()) idle(100) }
        assertTrue(mine.stanzaId in ChatRepository.getInstance().listStanzaIds())
        Thread.sleep(4100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idle(500)
        assertEquals("DELETED", stored(mine.stanzaId).first)
    }

    @Test
    fun readOnceMessageIsShownOnceThenGone() {
        val secret = bobSaysSecret("Solo una vez", 604801)
        val chat = openChatWithBob()
        tapLock(chat, secret.stanzaId)
        idle(500)
        // The lock of a read-once message starts ReadAndGoActivity, unlike a timed message, which
        // shows its text in the row.
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(ReadAndGoActivity::class.java.name, open.component!!.className)

        // The controller is kept so that the test can later drive the activity through pause, stop
        // and destroy.
        val screen = org.robolectric.Robolectric.buildActivity(ReadAndGoActivity::class.java, open).setup()
        idle(1000)
        // Reads the originalText of each HiddenTextView; the expected list shows one view per
        // word.
        fun words(activity: ReadAndGoActivity) = activity.findViewById<ViewGroup>(R.id.frame_container).find(HiddenTextView::class.java).map { it.originalText }
        assertEquals(listOf("Solo", "una", "vez"), words(screen.get()))

        // leaving the screen (Back, then the dialog's confirm) destroys the message: the chat no longer has it, a second opening shows nothing
        screen.get().onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen.get().isFinishing)
        // The lifecycle is run through to destroy before the stored row is checked.
        screen.pause().stop().destroy()
        idle(500)
        assertEquals("DELETED", stored(secret.stanzaId).first)
        // Reopening with the same intent must now show no words at all.
        val again = start(ReadAndGoActivity::class.java, open)
        idle(500)
        assertEquals(emptyList<String>(), words(again))
    }
}
