/*
 * Provides the shared AliceAndBob base for the chat tests and runs the main chat flows on it.
 * Before each test, alice signs in through the app's XMPP session and bob connects as a Smack
 * client. Bob's incoming chat messages, minus delayed copies stored while he was offline, are
 * queued in atBob. After each test, every screen opened through start is torn down in reverse
 * order before both connections close. Helpers seed bob's texts, open his chat and lay lists out
 * at a fixed size so rows exist. ChatFlowTest checks the chats tab, search, sending, ordering,
 * unread counts and markers against the store and what bob receives.
 */
package com.rallavik.messenger.chat

import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.xmpp.Bob
import com.rallavik.messenger.xmpp.ConnectionManager
import java.util.concurrent.LinkedBlockingQueue
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.NotFilter
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.adapter.DialogsAdapter2
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.ReceivedMarkerMessage
import com.rallavik.messenger.xmpp.DisplayedMarkerMessage
import com.rallavik.messenger.xmpp.extensions.DisplayedExtension
import java.util.concurrent.TimeUnit

/** Alice signed in (the app's own XMPP session) and bob as a plain Smack client, for the chat tests. */
abstract class AliceAndBob {
    /**
     * Connected anew in signIn before every test, so a test never sees a connection from another
     * test.
     */
    lateinit var bob: XMPPTCPConnection
    /**
     * Filled on Smack's listener thread and read by the tests with timeouts, hence a blocking
     * queue.
     */
    val atBob = LinkedBlockingQueue<Message>()
    /**
     * Every controller created through start is kept here so that signOut can destroy it.
     */
    val opened = mutableListOf<ActivityController<*>>()

    /** Starts [type] (with [intent]) and ends it after the test, so no screen of a test outlives it. */
    fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    @Before
    fun signIn() {
        SignedIn.asUser("alice", xmpp = true)
        bob = SignedIn.smack("bob")
        // what reaches bob from now on, not what the server kept for him while he was offline in earlier tests
        bob.addAsyncStanzaListener({ atBob.add(it as Message) }, AndFilter(MessageTypeFilter.CHAT,
                NotFilter(StanzaExtensionFilter(DelayInformation.ELEMENT, DelayInformation.NAMESPACE))))
    }

    @After
    fun signOut() {
        // The newest screen is closed first. Exceptions are swallowed so that a controller a test
        // already stopped does not keep the rest from closing.
        opened.reversed().forEach { try { it.pause().stop().destroy() } catch (e: Exception) { } }
        // Runs callbacks posted during teardown before the connections go down under them.
        idle()
        bob.disconnect()
        ConnectionManager.getInstance().disconnect()
    }

    fun idle(ms: Long = 0) {
        // Runs the main looper ms/100 + 1 times, sleeping 100 ms after each run when ms > 0. For
        // example, idle(1000) gives 11 runs and about a second of sleep, while idle() gives one
        // run with no sleep.
        repeat((ms / 100).toInt() + 1) { shadowOf(Looper.getMainLooper()).idle(); if (ms > 0) Thread.sleep(100) }
    }

    /** Bob's text [text] reaches alice and is stored; returns it. */
    fun bobSays(text: String): Message {
        val hello = Bob.textToAlice("bob", text)
        bob.sendStanza(hello)
        // Waits about ten seconds for the text to be stored and does not fail on timeout.
        repeat(100) { if (!ChatRepository.getInstance().hasMessage(hello.stanzaId)) idle(100) }
        return hello
    }

    /** ChatActivity opened on the chat with bob, as the chats tab opens it. */
    fun openChatWithBob(): ChatActivity {
        val chat = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!
        // The chat object itself travels in the "jid" extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("jid", chat)
        return start(ChatActivity::class.java, intent).also { idle(1000) }
    }

    /**
     * Idles first so pending adapter updates land, then lays the list out at exactly 1000x2000 so
     * the visible rows get view holders.
     */
    fun messages(activity: ChatActivity): RecyclerView = activity.findViewById<RecyclerView>(ViewIds.recyclerChatMessages).apply {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /** The rows ChatActivity shows, by message id (a message deleted for me is gone). */
    fun shownIds(activity: ChatActivity): List<String> {
        val adapter = messages(activity).adapter as MessageListAdapter
        // Rows typed DELETED are left out, so the result lists only messages the user still sees.
        return (0 until adapter.itemCount).map { adapter.getChatMessage(it) }.filter { it.messageType != "DELETED" }.map { it.id }
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatFlowTest : AliceAndBob() {
    @Test
    fun textFromBobOpensFromTheChatsTabAndTheAnswerReachesHim() {
        bobSays("Hola Alice")
        val carol = SignedIn.smack("carol")
        val fromCarol = Bob.textToAlice("carol", "Hola, soy Carol")
        carol.sendStanza(fromCarol)
        // Waits about ten seconds for carol's text to be stored. carol then disconnects, since
        // only her chat is needed.
        repeat(100) { if (!ChatRepository.getInstance().hasMessage(fromCarol.stanzaId)) idle(100) }
        carol.disconnect()

        val home = start(HomeActivity::class.java)
        idle(1000)
        val tab = home.supportFragmentManager.fragments.filterIsInstance<DialogsFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(com.rallavik.messenger.R.id.recyclerView)
        // measure(0, 0) passes UNSPECIFIED specs, so the rows take their natural size before the
        // fixed layout.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The tab must list exactly two chats, bob's and carol's.
        assertEquals(2, list.adapter!!.itemCount)
        // an accented query finds the chat whose name has no accent
        val search = home.findViewById<androidx.appcompat.widget.Toolbar>(com.rallavik.messenger.R.id.toolbar).menu
                .findItem(com.rallavik.messenger.R.id.search_chat).actionView as androidx.appcompat.widget.SearchView
        // The search view is expanded before a query is set.
        search.findViewById<View>(com.rallavik.messenger.R.id.search_button).performClick()
        search.setQuery("Cárol", false)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The accented query "Cárol" must leave carol's chat as the only row.
        assertEquals(listOf("carol@xmpp-service"), (0 until list.adapter!!.itemCount).map { (list.adapter as DialogsAdapter2).getItem(it)!!.remoteJid.bareJidString })
        search.setQuery("", false)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // After the query is cleared, the order of the two rows is not assumed, so bob's row is
        // looked up among positions 0 and 1.
        val bobRow = (0..1).first { (list.adapter as DialogsAdapter2).getItem(it)!!.remoteJid.bareJidString == "bob@xmpp-service" }
        list.findViewHolderForAdapterPosition(bobRow)!!.itemView.performClick()
        idle(500)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)

        val chat = start(ChatActivity::class.java, open)
        idle(1000)
        chat.findViewById<EditText>(ViewIds.messageEditText).setText("Hola Bob")
        chat.findViewById<android.view.View>(ViewIds.sendMessageButton).performClick()
        // Bob decrypts what he received with his own key, and the stored last message must carry
        // the same stanza id and body.
        val got = Bob.gets(atBob, SignedIn.restLogin("bob").privateKey!!, "Hola Bob")
        val chatId = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.id
        assertEquals(got.stanzaId, ChatRepository.getInstance().getLastMessage(chatId)!!.id)
        assertEquals("Hola Bob", ChatRepository.getInstance().getLastMessage(chatId)!!.body)
    }

    @Test
    fun textsBobSendsOneRightAfterAnotherShowInTheOpenChatInHisOrder() {
        bobSays("Hola")
        val screen = openChatWithBob()
        // Six texts are built first and then sent back to back without waiting between them.
        val texts = (1..6).map { Bob.textToAlice("bob", "Mensaje $it") }
        texts.forEach { bob.sendStanza(it) }
        repeat(100) { if (!texts.all { ChatRepository.getInstance().hasMessage(it.stanzaId) }) idle(100) }
        idle(500)
        // Filtered to these six ids, the displayed order must equal the send order. The chat's
        // last-message text must then be the sixth.
        assertEquals(texts.map { it.stanzaId }, shownIds(screen).filter { id -> texts.any { it.stanzaId == id } })
        assertEquals("Mensaje 6", ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.lastMessageText)
    }

    @Test
    fun theChatsTabShowsBobsLastTextAfterBackFromHisChatAndWhileOnScreen() {
        bobSays("Hallo Alice")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened.add(it) }
        val tab = home.get().supportFragmentManager.fragments.filterIsInstance<DialogsFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(com.rallavik.messenger.R.id.recyclerView)
        // bob's row as drawn: its preview, and its badge when one shows
        fun shows(text: String, badge: String?) = SignedIn.waitFor {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 2000)
            (0 until list.childCount).map { list.getChildAt(it) }
                    .filter { (list.adapter as DialogsAdapter2).getItem(list.getChildAdapterPosition(it))?.remoteJid?.bareJidString == "bob@xmpp-service" }
                    .map { row -> row.findViewById<TextView>(com.rallavik.messenger.R.id.item_subtitle).text.toString() to
                            row.findViewById<TextView>(com.rallavik.messenger.R.id.badge_textview).takeIf { it.visibility == View.VISIBLE }?.text?.toString() } == listOf(text to badge)
        }
        // One unread text gives the badge "1".
        assertTrue(shows("Hallo Alice", "1"))

        home.pause()   // his chat opens over the tab; bob writes while alice reads it
        openChatWithBob()
        // texts back to back, each read as it comes and counted down once its displayed marker is acked:
        // the count they leave stored is 0 (the acks land while later texts are counted)
        val texts = (1..60).map { Bob.textToAlice("bob", "Mensaje $it") }
        // Sixty texts arrive while alice's chat with bob is open.
        texts.forEach { bob.sendStanza(it) }
        // Passes only when the last text is stored and the stored unread count is zero.
        assertTrue(SignedIn.waitFor(30) { ChatRepository.getInstance().hasMessage(texts.last().stanzaId) &&
                ChatDatabase.getDialogStore().getChat(JidRallavik("bob@xmpp-service"))!!.unreadCount == 0 })
        // Removing the controller from opened keeps signOut from closing this screen a second
        // time.
        opened.removeAt(opened.lastIndex).pause().stop().destroy()   // Back
        home.resume()
        // With nothing unread, the badge must be hidden.
        assertTrue(shows("Mensaje 60", null))

        bobSays("Noch eine")
        assertTrue(shows("Noch eine", "1"))
    }

    @Test
    fun readAndDeliveredMarkersTravelBothWays() {
        val hello = bobSays("¿Lo leíste?")
        openChatWithBob()
        // the open chat marks bob's text displayed: bob gets the marker
        var marker = atBob.poll(10, TimeUnit.SECONDS)
        while (marker != null && marker.getExtension<DisplayedExtension>(DisplayedExtension.defaultElementName, DisplayedExtension.defaultNamespace) == null)
            marker = atBob.poll(10, TimeUnit.SECONDS)
        assertEquals(hello.stanzaId, marker!!.getExtension<DisplayedExtension>(DisplayedExtension.defaultElementName, DisplayedExtension.defaultNamespace).id)

        val chat = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!
        // Sent through MessageSender directly, bypassing the screen.
        MessageSender.getInstance().sendText(chat, "Sí", null)
        val mine = Bob.gets(atBob, SignedIn.restLogin("bob").privateKey!!, "Sí")
        bob.sendStanza(ReceivedMarkerMessage(Message.Type.chat, mine.stanzaId, 1).build().apply { setTo(mine.from.asBareJid()) })
        bob.sendStanza(DisplayedMarkerMessage(Message.Type.chat, mine.stanzaId, 1).build().apply { setTo(mine.from.asBareJid()) })
        fun status() = ChatRepository.getInstance().getLastMessage(chat.id)!!.status
        // Waits about ten seconds for both bits of 0x18 in the stored status; the assertion below
        // then requires both to be set.
        repeat(100) { if (status() and 0x18 != 0x18) idle(100) }
        assertEquals(0x18, status() and 0x18)
    }
}
