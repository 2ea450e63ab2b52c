package com.rallavik.messenger.groups

import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.rallavik.messenger.R
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.chat.presentation.activities.AddParticipantActivity
import com.rallavik.messenger.chat.presentation.activities.ChangeGroupSubjectActivity
import com.rallavik.messenger.chat.presentation.activities.GroupChatDetailActivity
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.requests.RequestMucId
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.presentation.activities.HomeActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.NewGroupActivity
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.TextMessage
import com.rallavik.messenger.xmpp.XmppRosterManager
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.rallavik.messenger.xmpp.xep0045.MucRoomCallback
import eu.geekplace.javapinning.JavaPinning
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Group chats from the app's start, signed in as alice (the app's own XMPP session), with bob and
 * carol as plain Smack clients on the project's prosody (MUC at muc.example) and the room keys
 * from the REST replacement.
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    private val others = mutableListOf<XMPPTCPConnection>()
    private var crashHandler: Thread.UncaughtExceptionHandler? = null

    private fun connect(user: String, resource: String = "MessengerClient") = SignedIn.smack(user, resource).also { others.add(it) }

    private fun waitFor(what: String, check: () -> Boolean) {
        if (!SignedIn.waitFor(10, check)) throw AssertionError("timed out waiting for $what")
    }

    /** alice's roster holds bob and carol (they accept her subscription); then alice signs in. */
    @Before
    fun signIn() {
        // Until Room's OfficeHoursDatabase_Impl is generated (issue 9), the office-hours lookup after
        // a stored group message throws in its thread: that one fault is printed, others end the run.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            e.printStackTrace()
            if (generateSequence(e) { it.cause }.none { "OfficeHours" in it.message.orEmpty() }) crashHandler?.uncaughtException(t, e)
        }
        SignedIn.api
        ExtensionProviders.register()
        listOf("bob", "carol").forEach { Roster.getInstanceFor(connect(it)).subscriptionMode = Roster.SubscriptionMode.accept_all }
        val setup = connect("alice", "setup")
        listOf("bob", "carol").forEach { Roster.getInstanceFor(setup).createEntry(JidCreate.bareFrom("$it@xmpp-service"), it, null) }
        setup.disconnect()
        val login = SignedIn.asUser("alice", xmpp = true)
        // The session's account outlives a test in this JVM: it takes this login's token.
        SessionManager.getInstance().account?.let { SessionManager.getInstance().account = AccountInfo(it.jid, it.login, login.userWebLogin!!.token!!).apply { sessionId = "Alice" } }
    }

    @After
    fun disconnect() {
        others.forEach { it.disconnect() }
        ConnectionManager.getInstance().disconnect()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    private fun contacts(): List<Contact2> {
        var found = listOf<Contact2>()
        waitFor("bob and carol in alice's contacts") {
            XmppRosterManager.getInstance().getContacts { found = it }
            found.size >= 2
        }
        return found
    }

    /** A room made by GroupChatManager with the given contacts, as NewGroupActivity makes it. */
    private fun createGroup(name: String, vararg names: String): RallavikChat {
        val made = LinkedBlockingQueue<RallavikChat>()
        val members = contacts().filter { c -> names.any { c.jid.bareJidString.startsWith("$it@") } }
        GroupChatManager.getInstance().createGroup(name, ArrayList(members), object : MucRoomCallback {
            override fun onRoomChanged(room: RallavikChat) { made.add(room) }
            override fun onRoomLeft() {}
        })
        waitFor("room created") { made.isNotEmpty() }
        return made.poll()
    }


    @Test
    fun groupMessagesTravelSealedWithTheRoomKeyBothWays() {
        val chat = createGroup("Team", "bob")
        val bob = others.first { it.user.localpart.toString() == "bob" }
        val token = SignedIn.restLogin("bob", "bob-device").userWebLogin!!.token!!
        val roomKey = SignedIn.api.getRoomKeys(token, "bob-device", "/api/chat/rallavik-services/v1/keys/muckey/mucId/${chat.id}").execute().body()
        val atBob = LinkedBlockingQueue<Message>()
        val room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(chat.remoteJid.entityBareJid)
        room.addMessageListener { if (it.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)?.subtype == "chat.message") atBob.add(it) }
        room.join(Resourcepart.from("Bob|bob"))

        MessageSender.getInstance().sendText(chat, "¿Comemos juntos?", null)
        waitFor("a message at bob") { atBob.isNotEmpty() }
        val got = atBob.poll()!!
        assertEquals("¿Comemos juntos?", CryptoHelper.decryptWithPrivateKey(got.body, roomKey!!.privateKey))

        val reply = TextMessage(Message.Type.groupchat, "Bob", CryptoHelper.encryptWithPublicKey("Sí, a la una", roomKey.publicKey), "text", 0, 1).build()
        room.sendMessage(reply)
        var stored: ChatMessage? = null
        waitFor("bob's reply stored") { ChatRepository.getInstance().subscribeToMessage(reply.stanzaId) { stored = it }; stored != null }
        assertEquals("Sí, a la una", stored!!.body)
        assertEquals(chat.id, stored!!.dialogId)
    }

    private fun room(chat: RallavikChat) = MultiUserChatManager.getInstanceFor(ConnectionManager.getInstance().connection!!).getMultiUserChat(chat.remoteJid.entityBareJid)

    /** Taps the participant row named [name] and, in the menu it opens, the action [action]. */
    private fun act(activity: GroupChatDetailActivity, name: String, action: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_contacts)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1000, 2000)
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<android.widget.TextView>(R.id.contact_username).text.toString().lowercase().contains(name) }
        val label = String.format(activity.getString(action), row.findViewById<android.widget.TextView>(R.id.contact_username).text)
        var menu: AlertDialog? = null
        waitFor("the menu of $name") { row.performClick(); menu = ShadowDialog.getLatestDialog() as? AlertDialog; menu?.isShowing == true }
        val items = menu!!.listView
        items.performItemClick(null, (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }, 0)
    }

    /** The group's detail screen (ChatActivity's toolbar opens it so), once its participants show. */
    private fun detail(chat: RallavikChat, participants: Int): GroupChatDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupChatDetailActivity::class.java).putExtra("jid", chat.remoteJid.bareJidString)
        return Robolectric.buildActivity(GroupChatDetailActivity::class.java, intent).setup().get().also { activity ->
            waitFor("$participants participants") { activity.findViewById<RecyclerView>(R.id.recycler_contacts).adapter!!.itemCount == participants }
        }
    }

    @Test
    fun groupDetailListsTheParticipantsRemovesOneMakesAnotherAdminAndLeaves() {
        val chat = createGroup("Crew", "bob", "carol")
        val room = room(chat)
        val activity = detail(chat, 3)

        act(activity, "bob", R.string.GroupChatDetailPresenterActionRemoveOccupant)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("bob removed") { room.members.none { it.jid.toString() == "bob@xmpp-service" } }
        waitFor("two participants") { activity.findViewById<RecyclerView>(R.id.recycler_contacts).adapter!!.itemCount == 2 }

        act(activity, "carol", R.string.GroupChatDetailPresenterActionMakeAdmin)
        waitFor("carol admin") { room.admins.any { it.jid.toString() == "carol@xmpp-service" } }

        activity.findViewById<android.view.View>(R.id.button_leave).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("alice out of the room") { !room.isJoined }
        val atCarol = MultiUserChatManager.getInstanceFor(others.first { it.user.localpart.toString() == "carol" }).getMultiUserChat(chat.remoteJid.entityBareJid)
        atCarol.join(Resourcepart.from("Carol|carol"))
        assertEquals(listOf("carol@xmpp-service"), atCarol.owners.map { it.jid.toString() })
    }

    @Test
    fun changeGroupSubjectActivityRenamesTheRoom() {
        val chat = createGroup("Old name", "bob")
        val atBob = LinkedBlockingQueue<Message>()
        others.first { it.user.localpart.toString() == "bob" }.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
        val detail = detail(chat, 2)
        shadowOf(detail).clickMenuItem(R.id.edit_group)
        val activity = Robolectric.buildActivity(ChangeGroupSubjectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.edit_group_name).setText("New name")
        shadowOf(activity).clickMenuItem(R.id.done)
        waitFor("the subject changed") { activity.isFinishing }
        waitFor("the room subject") { room(chat).subject == "New name" }
        assertEquals("New name", ChatManager2.getInstance().getChat(chat.remoteJid)!!.name)
        waitFor("the notice at bob") { atBob.isNotEmpty() }
        val notice = atBob.poll()!!
        assertEquals(activity.getString(R.string.ChangeGroupSubjectPresenterChangedTitle),
                CryptoHelper.decryptWithPrivateKey(notice.body, SignedIn.restLogin("bob", "bob-device").privateKey))
    }

    @Test
    fun theActiveRoomsAreEnteredAgainAndTheirParticipantsSyncedWhenTheAppComesToTheForeground() {
        val chat = createGroup("Back again", "bob")
        room(chat).leave()
        room(chat).grantMembership(JidCreate.from("carol@xmpp-service"))
        ConnectionManager.getInstance().onEnterForeground()
        waitFor("the room entered again") { room(chat).isJoined }
        var stored = listOf<String>()
        waitFor("carol among the stored participants") {
            ChatManager2.getInstance().clearAll()
            ChatManager2.getInstance().getParticipants(chat.id) { stored = it.map { p -> p.jid.bareJidString } }
            "carol@xmpp-service" in stored
        }
    }

    @Test
    fun addParticipantActivityMakesTheChosenContactAMemberOfTheRoom() {
        val chat = createGroup("Growing", "bob")
        val detail = detail(chat, 2)
        detail.findViewById<View>(R.id.button_add).performClick()
        val activity = Robolectric.buildActivity(AddParticipantActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSelector)
        waitFor("the contacts") { list.adapter!!.itemCount > 0 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1000, 2000)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<android.widget.TextView>(R.id.contact_username).text.toString().lowercase().contains("carol") }
                .findViewById<View>(R.id.frameLayoutContact).performClick()
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        waitFor("the screen to close") { activity.isFinishing }
        waitFor("carol a member") { room(chat).members.any { it.jid.toString() == "carol@xmpp-service" } }
    }

}
