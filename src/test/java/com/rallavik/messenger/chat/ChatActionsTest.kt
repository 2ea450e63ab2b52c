/*
 * Drives ChatActivity's message and chat actions, with alice signed in through the app and bob
 * (plus carol in one test) as plain Smack clients from AliceAndBob. Each test seeds a text from
 * bob with bobSays and opens his chat with openChatWithBob. It then uses select to long-press a
 * row and fetches the resulting ActionMode so its menu can fire forward, info or delete. Results
 * are checked on both sides: in alice's store through ChatRepository and ChatManager2, and in what
 * bob or carol actually receive, polled from their queues with timeouts.
 */
package com.rallavik.messenger.chat

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.ForwardSelectionActivity
import com.rallavik.messenger.chat.presentation.activities.MessageInfoActivity
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.xmpp.ComposingMessage
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.RecordingStateMessage
import com.rallavik.messenger.xmpp.extensions.DeleteExtension
import com.rallavik.messenger.xmpp.extensions.ReplyExtension
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface

/** What the chat screen does with a message and with the chat: select, forward, info, delete, reply, mute, typing. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest : AliceAndBob() {
    /** Long press on the row of [id]: the selection's action mode, as the user gets it. */
    private fun select(activity: ChatActivity, id: String): ActionMode {
        // messages lays the list out at a fixed size first; a RecyclerView that has never been
        // laid out has no view holders, so the lookup below would return null.
        val list = messages(activity)
        // The row is found by matching each adapter item's id against the stanza id. first throws
        // when the message is not listed, which fails the test at this point.
        val position = (0 until list.adapter!!.itemCount).first { (list.adapter as com.rallavik.messenger.chat.adapter.MessageListAdapter).getChatMessage(it).id == id }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        idle()
        // The action mode is read from ChatActivity's private actionMode field by reflection, so
        // this line breaks if that field is renamed or retyped.
        return ChatActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(activity) as ActionMode
    }

    @Test
    fun selectedFileIsForwardedToCarolAsHerChatsOwnMessage() {
        val carol = com.rallavik.messenger.SignedIn.smack("carol")
        val atCarol = java.util.concurrent.LinkedBlockingQueue<Message>()
        // The listener is registered before anything is forwarded so the file cannot reach carol
        // unseen; only chat-type stanzas are queued.
        carol.addAsyncStanzaListener({ atCarol.add(it as Message) }, org.jivesoftware.smack.filter.MessageTypeFilter.CHAT)
        val fromCarol = com.rallavik.messenger.xmpp.Bob.textToAlice("carol", "Hola, soy Carol")
        carol.sendStanza(fromCarol)
        // Up to 100 rounds of idle(100), about ten seconds, until carol's text is stored. This
        // gives alice a chat with carol that the forward screen can list. The loop never fails by
        // itself.
        repeat(100) { if (!ChatRepository.getInstance().hasMessage(fromCarol.stanzaId)) idle(100) }
        // a file, downloaded as it arrives (carol's chat has no self-destruct set: Off, so files may go there)
        com.rallavik.messenger.preferences.GeneralPreferences.getInstance().apply { setDataUse(1); setWifiUse(1) }
        val hello = com.rallavik.messenger.attachments.Bob.mediaToAlice("file", "Reenvíalo".toByteArray(), "text/plain", "{\"name\":\"nota.txt\"}").also { bob.sendStanza(it) }
        // Blocks until the attachment is downloaded, so the forward has local content to send.
        com.rallavik.messenger.attachments.Bob.downloaded(hello.stanzaId)
        val chat = openChatWithBob()
        // performIdentifierAction fires the forward item as a tap would. The started intent must
        // carry exactly the one selected stanza id in messagesIds.
        select(chat, hello.stanzaId).menu.performIdentifierAction(R.id.action_forward, 0)
        val forward = shadowOf(chat).nextStartedActivity
        assertEquals(ForwardSelectionActivity::class.java.name, forward.component!!.className)
        assertEquals(arrayListOf(hello.stanzaId), forward.getStringArrayListExtra("messagesIds"))

        // the forward screen lists the chats; carol's is picked: she gets the file as a new message of her chat, bob nothing
        val screen = start(ForwardSelectionActivity::class.java, forward)
        assertEquals("Forward to", screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.toString())
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerSelector)
        // waitFor keeps idling the main looper until the list holds more than four entries, enough
        // for the header row plus the loaded chats.
        assertTrue(com.rallavik.messenger.SignedIn.waitFor { idle(); (list.adapter?.itemCount ?: 0) > 4 })
        // An exact 1000x2000 layout creates the view holders that findViewHolderForAdapterPosition
        // needs.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // Position 0 is the "Recent chats" header, so carol's row is searched from position 1 on,
        // by a username containing "carol" in any case.
        assertEquals("Recent chats", (list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title_tv)).text.toString())
        (1 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.contact_username)?.text.toString().lowercase().contains("carol") }.performClick()
        // The next "file" message is taken from carol's queue. Its content is then fetched and
        // decrypted with carol's private key, so the test checks the exact bytes that were sent.
        val got = com.rallavik.messenger.attachments.Bob.next(atCarol, "file")
        carol.disconnect()
        assertEquals("Reenvíalo", String(com.rallavik.messenger.attachments.Bob.fetched(got, com.rallavik.messenger.SignedIn.restLogin("carol").privateKey!!)))
        val carolsChat = ChatManager2.getInstance().getChat(JidRallavik("carol@xmpp-service"))!!
        // A forward is a new message: it gets its own stanza id and becomes the last own message
        // of carol's chat.
        assertTrue(got.stanzaId != hello.stanzaId)
        val last = ChatRepository.getInstance().getLastMessage(carolsChat.id)!!
        assertEquals(got.stanzaId, last.id)
        assertTrue(last.isMine)
        // A second passes before bob's queue is checked, so a file wrongly sent to him would have
        // time to arrive.
        idle(1000)
        assertTrue(atBob.none { it.toXML("").toString().contains(">file<") })
    }

    @Test
    fun infoOfAnOwnMessageShowsWhenBobReceivedAndReadIt() {
        bobSays("Escríbeme")
        val chat = openChatWithBob()
        chat.findViewById<android.widget.EditText>(ViewIds.messageEditText).setText("¿Cuándo lo leíste?")
        chat.findViewById<android.view.View>(ViewIds.sendMessageButton).performClick()
        // Bob.gets waits on bob's queue for this text, decrypted with his key. The returned stanza
        // supplies the id and sender that the markers below refer to.
        val mine = com.rallavik.messenger.xmpp.Bob.gets(atBob, com.rallavik.messenger.SignedIn.restLogin("bob").privateKey!!, "¿Cuándo lo leíste?")
        // the read marker may come first (bob's client sends both at once; they are handled on several threads)
        bob.sendStanza(com.rallavik.messenger.xmpp.DisplayedMarkerMessage(Message.Type.chat, mine.stanzaId, 1).build().apply { setTo(mine.from.asBareJid()) })
        // Both markers are addressed to alice's bare JID, taken from the received stanza's sender.
        bob.sendStanza(com.rallavik.messenger.xmpp.ReceivedMarkerMessage(Message.Type.chat, mine.stanzaId, 1).build().apply { setTo(mine.from.asBareJid()) })
        val chatId = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.id
        // Polls for about ten seconds until both bits of 0x18 are set in the stored status of the
        // chat's last message. It stops early once they are set and never fails by itself.
        repeat(100) { if (ChatRepository.getInstance().getLastMessage(chatId)!!.status and 0x18 != 0x18) idle(100) }

        select(chat, mine.stanzaId).menu.performIdentifierAction(R.id.action_info, 0)
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(MessageInfoActivity::class.java.name, open.component!!.className)
        // start records the controller so this screen is destroyed after the test.
        val info = start(MessageInfoActivity::class.java, open)
        // the texts the screen shows under an id (its bubble and marker layouts are inflated into it)
        fun shown(id: Int, root: android.view.View = info.window.decorView): List<String> = when (root) {
            is android.view.ViewGroup -> (0 until root.childCount).flatMap { shown(id, root.getChildAt(it)) }
            is TextView -> if (root.id == id) listOf(root.text.toString()) else listOf()
            else -> listOf()
        }
        // A timestamp shaped as two digits, slash, two digits, slash, four digits, then hours and
        // minutes.
        val time = Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")
        // Retried because the screen fills the read and displayed times after loading; each view
        // with that id must show such a timestamp.
        assertTrue(com.rallavik.messenger.SignedIn.waitFor { listOf(R.id.text_read_time, R.id.text_displayed_time).all { id -> shown(id).any { time.matches(it) } } })
        assertTrue("¿Cuándo lo leíste?" in shown(R.id.message_text))
    }

    @Test
    fun deleteForMeKeepsBobsCopyAndDeleteForAllTellsHim() {
        val first = bobSays("Bórralo tú")
        val chat = openChatWithBob()
        // The row must be listed before it can be selected and deleted.
        assertTrue(first.stanzaId in shownIds(chat))
        select(chat, first.stanzaId).menu.performIdentifierAction(R.id.action_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Up to 50 checks 100 ms apart. shownIds skips messages whose type is DELETED, so a
        // message kept as a deleted placeholder still counts as gone.
        repeat(50) { if (first.stanzaId in shownIds(chat)) Thread.sleep(100) }
        assertFalse(first.stanzaId in shownIds(chat))

        // a licence of a level that offers "delete for all"
        ChatDatabase.getUserStorage().setAddonLevelId(9)
        val second = bobSays("Bórralo para todos")
        idle(1000)
        select(chat, second.stanzaId).menu.performIdentifierAction(R.id.action_delete, 0)
        // At this level the dialog shows a list. Item 0 is clicked before confirming, and the
        // delete stanza that bob receives below shows that this choice deletes for everyone.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1000)
        // Each poll waits up to ten seconds. Stanzas without a DeleteExtension are skipped, and a
        // null result makes the !! below fail the test.
        var got = atBob.poll(10, TimeUnit.SECONDS)
        while (got != null && got.getExtension<DeleteExtension>(DeleteExtension.defaultElementName, DeleteExtension.defaultNamespace) == null) got = atBob.poll(10, TimeUnit.SECONDS)
        assertEquals(second.stanzaId, got!!.getExtension<DeleteExtension>(DeleteExtension.defaultElementName, DeleteExtension.defaultNamespace).id)
    }

    @Test
    fun swipedMessageIsAnsweredAsAReply() {
        val hello = bobSays("Contesta a esto")
        val chat = openChatWithBob()
        val list = messages(chat)
        // The last adapter row holds bob's newest text, the one to be swiped.
        val row = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t and the row's vertical centre, so the list sees one
        // continuous gesture moving right.
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // x moves in 20-pixel steps from 30 to 390, since the range stops before 400; the UP event
        // then lands at 400.
        for (x in 30..400 step 20) {
            touch(MotionEvent.ACTION_MOVE, x.toFloat())
            // A draw onto an offscreen bitmap follows each move, so any swipe work that runs while
            // drawing also runs here.
            list.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1000, 2000, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        touch(MotionEvent.ACTION_UP, 400f)
        idle(1000)
        // The reply preview above the input must show the swiped text.
        assertEquals("Contesta a esto", chat.findViewById<TextView>(R.id.messagereply).text.toString())

        chat.findViewById<android.widget.EditText>(ViewIds.messageEditText).setText("Ya contesto")
        chat.findViewById<android.view.View>(ViewIds.sendMessageButton).performClick()
        val reply = com.rallavik.messenger.xmpp.Bob.gets(atBob, com.rallavik.messenger.SignedIn.restLogin("bob").privateKey!!, "Ya contesto")
        // The reply extension, element reply in namespace rallavik:xmpp:chat-reply, must name the
        // swiped message's stanza id.
        assertEquals(hello.stanzaId, reply.getExtension<ReplyExtension>("reply", "rallavik:xmpp:chat-reply").id)
    }

    @Test
    fun muteAndUnmuteFromTheMenuAndTypingAndRecordingShowInTheHeader() {
        bobSays("Hola")
        var chat = openChatWithBob()
        val bare = "bob@xmpp-service"
        // clickMenuItem fires the options-menu item directly. The mute state is then read back
        // from the chat settings stored for the bare JID.
        shadowOf(chat).clickMenuItem(R.id.mute_item)
        idle(300)
        assertTrue(ChatManager2.getInstance().getChatSettings(bare).isMuted())
        // the options sheet offers unmute, also once the screen has turned with it open
        chat.findViewById<android.view.View>(ViewIds.moreButton).performClick()
        idle()
        // recreate rebuilds the activity as a rotation would. opened.last() is this chat's
        // controller, and chat is replaced because the old instance is destroyed.
        chat = opened.last().recreate().get() as ChatActivity
        idle(300)
        // single fails unless exactly one sheet fragment survives the recreation.
        val sheet = chat.supportFragmentManager.fragments.filterIsInstance<com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment>().single()
        assertEquals(android.view.View.VISIBLE, sheet.requireView().findViewById<android.view.View>(R.id.unmute_item).visibility)
        shadowOf(chat).clickMenuItem(R.id.unmute_item)
        idle(300)
        assertFalse(ChatManager2.getInstance().getChatSettings(bare).isMuted())

        val typing = chat.findViewById<TextView>(ViewIds.typing_textView)
        // The chat state goes to alice's bare JID; the header's typing view must then show
        // ChatTyping.
        bob.sendStanza(ComposingMessage(Message.Type.chat, "Bob", 1).build().apply { setTo(JidCreate.entityBareFrom("alice@xmpp-service")) })
        repeat(50) { idle(); if (typing.text.isEmpty()) Thread.sleep(100) }
        assertEquals(chat.getString(R.string.ChatTyping), typing.text.toString())
        bob.sendStanza(RecordingStateMessage(Message.Type.chat, "Bob", 1).build().apply { setTo(JidCreate.entityBareFrom("alice@xmpp-service")) })
        // The recording state replaces the typing text, so the wait lasts only while ChatTyping is
        // still shown.
        repeat(50) { idle(); if (typing.text.toString() == chat.getString(R.string.ChatTyping)) Thread.sleep(100) }
        assertEquals(chat.getString(R.string.ChatRecording), typing.text.toString())

        // alice types: bob sees her composing
        atBob.clear()
        chat.findViewById<android.widget.EditText>(ViewIds.messageEditText).setText("Escribo…")
        // Setting the input text alone must make the app send a chat state; stanzas without one
        // are skipped.
        var got = atBob.poll(10, TimeUnit.SECONDS)
        while (got != null && got.getExtension(ChatStateExtension.NAMESPACE) == null) got = atBob.poll(10, TimeUnit.SECONDS)
        assertEquals("composing", (got!!.getExtension(ChatStateExtension.NAMESPACE) as ChatStateExtension).chatState.name)
    }
}
