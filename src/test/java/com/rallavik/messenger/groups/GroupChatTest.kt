/*
 * Drives group chats against a live XMPP server and the REST key service. alice is the app's own
 * session, while bob and carol are plain Smack connections opened by connect and kept in others.
 * Setup subscribes alice to both and signs her in. Each test then makes a room, usually with
 * createGroup, which first waits in contacts() until both are known, and checks the room from
 * alice's screens and from bob's or carol's connection, decrypting room traffic with keys fetched
 * for bob. Checks poll with waitFor, because server replies, roster sync and screen updates arrive
 * on other threads. After each test, disconnect closes every extra connection and the app's own.
 */
package com.rallavik.messenger.groups

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import app.gallery.Gallery
import app.media.model.MediaItem
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.model.ChatType
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.multimedia.presentation.activities.AlbumsActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.content.Intent
import android.view.MotionEvent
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
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.TextMessage
import com.rallavik.messenger.xmpp.XmppRosterManager
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.rallavik.messenger.xmpp.xep0045.MucRoomCallback
import java.util.concurrent.LinkedBlockingQueue
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.packet.RosterPacket
import org.jivesoftware.smack.tcp.XMPPTCPConnection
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
import org.robolectric.annotation.Config

/**
 * Group chats from the app's start, signed in as alice (the app's own XMPP session), with bob and
 * carol as plain Smack clients on the project's prosody (MUC at muc.example) and the room keys
 * from the REST replacement.
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    /**
     * Every extra connection made by connect; disconnect closes them all after each test.
     */
    private val others = mutableListOf<XMPPTCPConnection>()

    /**
     * Resource defaults to MessengerClient; alice's setup connection passes its own.
     */
    private fun connect(user: String, resource: String = "MessengerClient") = SignedIn.smack(user, resource).also { others.add(it) }

    /**
     * SignedIn.waitFor only returns a boolean; this turns a timeout after a limit of 30 into a
     * failure named after what was awaited.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        if (!SignedIn.waitFor(30, check)) throw AssertionError("timed out waiting for $what")
    }

    /** alice's roster holds bob and carol (they accept her subscription); then alice signs in. */
    @Before
    fun signIn() {
        // Touched only so SignedIn.api exists before the connections below are made.
        SignedIn.api
        // Registered so the plain Smack connections can read the app's extensions, such as
        // SubtypeExtension, used in the listeners below.
        ExtensionProviders.register()
        // accept_all makes bob's and carol's connections approve alice's subscription requests
        // without asking.
        listOf("bob", "carol").forEach { Roster.getInstanceFor(connect(it)).subscriptionMode = Roster.SubscriptionMode.accept_all }
        val setup = connect("alice", "setup")
        val roster = Roster.getInstanceFor(setup)
        // Entries are made on a separate alice connection, since the app's own session only signs
        // in afterwards.
        listOf("bob", "carol").forEach { roster.createEntry(JidCreate.bareFrom("$it@xmpp-service"), it, null) }
        // On a fresh server the subscriptions are answered after createEntry returns: alice's roster
        // holds them (type to) before her session reads it.
        waitFor("bob and carol accepting alice") { listOf("bob", "carol").all { roster.getEntry(JidCreate.bareFrom("$it@xmpp-service"))?.type in listOf(RosterPacket.ItemType.to, RosterPacket.ItemType.both) } }
        // The setup connection closes before the app signs in as alice.
        setup.disconnect()
        val login = SignedIn.asUser("alice", xmpp = true)
        // The session's account outlives a test in this JVM: it takes this login's token.
        SessionManager.getInstance().account?.let { SessionManager.getInstance().account = AccountInfo(it.jid, it.login, login.userWebLogin!!.token!!).apply { sessionId = "Alice" } }
    }

    @After
    fun disconnect() {
        others.forEach { it.disconnect() }
        ConnectionManager.getInstance().disconnect()
    }

    private fun contacts(): List<Contact2> {
        var found = listOf<Contact2>()
        // Polls the app's roster until both bob and carol appear by bare jid; the last list read
        // is returned.
        waitFor("bob and carol in alice's contacts") {
            XmppRosterManager.getInstance().getContacts { found = it }
            // each by name: a list read while the roster sync wrote it once held two rows and none of bob's
            listOf("bob", "carol").all { name -> found.any { it.jid.bareJidString == "$name@xmpp-service" } }
        }
        return found
    }

    /** A finger's tap at the middle of [view], as it shows in its window. */
    private fun tap(view: View) {
        // Coordinates are in window space because the events go to the root view, which routes
        // them to whatever lies under the view's centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // A DOWN then an UP at the same point make one tap through the normal touch path, not
        // performClick.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Idling the main looper runs the handlers posted by the touch events before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A room made by GroupChatManager with the given contacts, as NewGroupActivity makes it. */
    private fun createGroup(name: String, vararg names: String): RallavikChat {
        // The callback may come on another thread; the blocking queue hands the room to the test
        // thread.
        val made = LinkedBlockingQueue<RallavikChat>()
        // Contacts are matched by local part: "bob" picks the contact whose bare jid starts with
        // "bob@".
        val members = contacts().filter { c -> names.any { c.jid.bareJidString.startsWith("$it@") } }
        GroupChatManager.getInstance().createGroup(name, ArrayList(members), object : MucRoomCallback {
            override fun onRoomChanged(room: RallavikChat) { made.add(room) }
            override fun onRoomLeft() {}
        })
        waitFor("room created") { made.isNotEmpty() }
        // poll takes the first room reported; any later callback is ignored.
        return made.poll()
    }


    @Test
    fun groupMessagesTravelSealedWithTheRoomKeyBothWays() {
        val chat = createGroup("Team", "bob")
        // bob's Smack connection, found by local part among those opened in setup.
        val bob = others.first { it.user.localpart.toString() == "bob" }
        val token = SignedIn.restLogin("bob", "bob-device").userWebLogin!!.token!!
        // The room's key pair is fetched from the key service for bob, by the room's id.
        val roomKey = SignedIn.api.getRoomKeys(token, "bob-device", "/api/chat/rallavik-services/v1/keys/muckey/mucId/${chat.id}").execute().body()
        val atBob = LinkedBlockingQueue<Message>()
        val room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(chat.remoteJid.entityBareJid)
        // Only stanzas whose SubtypeExtension says chat.message are queued, so room notices of
        // other subtypes are skipped.
        room.addMessageListener { if (it.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)?.subtype == "chat.message") atBob.add(it) }
        // bob joins so he receives the room's messages.
        room.join(Resourcepart.from("Bob|bob"))

        MessageSender.getInstance().sendText(chat, "¿Comemos juntos?", null)
        waitFor("a message at bob") { atBob.isNotEmpty() }
        val got = atBob.poll()!!
        // The body arrives sealed; bob opens it with the room's private key, which shows alice
        // sealed it with the room's public key.
        assertEquals("¿Comemos juntos?", CryptoHelper.decryptWithPrivateKey(got.body, roomKey!!.privateKey))

        // bob's reply is built as the app's TextMessage and sealed with the room's public key, as
        // the app would send it.
        val reply = TextMessage(Message.Type.groupchat, "Bob", CryptoHelper.encryptWithPublicKey("Sí, a la una", roomKey.publicKey), "text", 0, 1).build()
        room.sendMessage(reply)
        var stored: ChatMessage? = null
        // subscribeToMessage is retried each round until the message stored under the reply's
        // stanza id is delivered.
        waitFor("bob's reply stored") { ChatRepository.getInstance().subscribeToMessage(reply.stanzaId) { stored = it }; stored != null }
        assertEquals("Sí, a la una", stored!!.body)
        // The stored reply belongs to the group's dialog, whose id is the chat's id.
        assertEquals(chat.id, stored!!.dialogId)
    }

    /**
     * The app's own MultiUserChat for the room, on its current connection.
     */
    private fun room(chat: RallavikChat) = MultiUserChatManager.getInstanceFor(ConnectionManager.getInstance().connection!!).getMultiUserChat(chat.remoteJid.entityBareJid)

    /** Taps the participant row named [name] and, in the menu it opens, the action [action]. */
    private fun act(activity: GroupChatDetailActivity, name: String, action: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_contacts)
        // The list is measured and laid out at 1000 by 2000 so each row has a view holder;
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1000, 2000)
        // The row is picked by a lowercase contains on the shown name, so "bob" matches any
        // display name holding it.
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<android.widget.TextView>(R.id.contact_username).text.toString().lowercase().contains(name) }
        // The wanted menu item's text is the action string formatted with the row's shown name;
        // the item is found by an exact match of that text.
        val label = String.format(activity.getString(action), row.findViewById<android.widget.TextView>(R.id.contact_username).text)
        var menu: AlertDialog? = null
        // The click is repeated until an AlertDialog is showing, since an early click may open
        // none.
        waitFor("the menu of $name") { row.performClick(); menu = ShadowDialog.getLatestDialog() as? AlertDialog; menu?.isShowing == true }
        val items = menu!!.listView
        items.performItemClick(null, (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }, 0)
    }

    /** The group's detail screen (ChatActivity's toolbar opens it so), once its participants show. */
    private fun detail(chat: RallavikChat, participants: Int = -1): GroupChatDetailActivity {
        // The detail screen is started with the room's bare jid under the extra "jid".
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupChatDetailActivity::class.java).putExtra("jid", chat.remoteJid.bareJidString)
        // A negative participants skips the count wait; otherwise it waits for that many rows with
        // alice counted, so a room made with bob and carol shows 3.
        return Robolectric.buildActivity(GroupChatDetailActivity::class.java, intent).setup().get().also { activity ->
            waitFor("$participants participants") { participants < 0 || activity.findViewById<RecyclerView>(R.id.recycler_contacts).adapter!!.itemCount == participants }
        }
    }

    @Test
    fun theGroupChatSaysWhomAliceAdded() {
        // bob's display name is read first, so the notice can be checked for the name the app
        // shows.
        val bob = contacts().first { it.jid.bareJidString.startsWith("bob@") }.displayName
        val chat = createGroup("Equipo Delta", "bob")
        // The group's last stored message must contain bob's display name, the notice for alice
        // adding him.
        waitFor("the notice naming bob") { ChatRepository.getInstance().getLastMessage(chat.id)?.body?.let { bob in it } == true }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun groupDetailShowsItsParticipantsOnScreen() {
        // Three rows: alice, bob and carol.
        val activity = detail(createGroup("Crew", "bob", "carol"), 3)
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_contacts)
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // getGlobalVisibleRect is true only for rows that are actually on screen at the configured
        // 360 by 640 dp size.
        assertTrue(rows.all { it.getGlobalVisibleRect(Rect()) && it.findViewById<TextView>(R.id.contact_username).text.isNotEmpty() })
    }

    @Test
    fun groupDetailListsTheParticipantsRemovesOneMakesAnotherAdminAndLeaves() {
        val chat = createGroup("Crew", "bob", "carol")
        val room = room(chat)
        // carol enters the room: she stays a member (alice may still make her admin)
        MultiUserChatManager.getInstanceFor(others.first { it.user.localpart.toString() == "carol" }).getMultiUserChat(chat.remoteJid.entityBareJid).join(Resourcepart.from("Carol|carol"))
        // Waits until carol's nickname is among the occupants alice's room reports.
        waitFor("carol in alice's room") { room.occupants.any { it.resourceOrEmpty.toString() == "Carol|carol" } }
        Thread.sleep(300)
        val activity = detail(chat, 3)
        // The chat object held now is kept, so that later a different instance shows the list was
        // read again.
        val shown = ChatManager2.getInstance().getChat(chat.remoteJid)

        // Removing bob opens a confirmation, which the positive button accepts.
        act(activity, "bob", R.string.GroupChatDetailPresenterActionRemoveOccupant)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls the room's member list until bob's affiliation is gone.
        waitFor("bob removed") { room.members.none { it.jid.toString() == "bob@xmpp-service" } }
        // The detail list drops to alice and carol.
        waitFor("two participants") { activity.findViewById<RecyclerView>(R.id.recycler_contacts).adapter!!.itemCount == 2 }

        act(activity, "carol", R.string.GroupChatDetailPresenterActionMakeAdmin)
        waitFor("carol admin") { room.admins.any { it.jid.toString() == "carol@xmpp-service" } }
        // alice looks at her chats tab meanwhile: it reads the chat list again (new copies in memory)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Compared by identity: a different instance for the same jid means the chat list was
        // reloaded.
        waitFor("the chat list read again") { ChatManager2.getInstance().getChat(chat.remoteJid).let { it != null && it !== shown } }

        activity.findViewById<android.view.View>(R.id.button_leave).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Leaving also asks for confirmation; this waits until alice's room is no longer joined.
        waitFor("alice out of the room") { !room.isJoined }
        // The owners are read from carol's own connection, since alice has left the room.
        val atCarol = MultiUserChatManager.getInstanceFor(others.first { it.user.localpart.toString() == "carol" }).getMultiUserChat(chat.remoteJid.entityBareJid)
        // carol, made admin before alice left, is the room's only owner afterwards.
        assertEquals(listOf("carol@xmpp-service"), atCarol.owners.map { it.jid.toString() })
        // the detail shows the group as left at once: delete in place of leave, no adding
        waitFor("the leave stored") { ChatManager2.getInstance().getChat(chat.remoteJid)?.chatType == ChatType.GROUP_CHAT_DISABLED }
        // Opened without a count, since no participant number is awaited for a left group.
        val again = detail(chat)
        waitFor("the delete button") { again.findViewById<Button>(R.id.button_leave).text == again.getString(R.string.GroupDetailActionDeleteGroup) }
        // Adding is hidden for a group that was left.
        assertEquals(View.GONE, again.findViewById<View>(R.id.button_add).visibility)
    }

    @Test
    fun changeGroupSubjectActivityRenamesTheRoom() {
        val chat = createGroup("Old name", "bob")
        val atBob = LinkedBlockingQueue<Message>()
        // CHAT-type messages to bob are collected; the subject-change notice reaches him as a
        // one-to-one message.
        others.first { it.user.localpart.toString() == "bob" }.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
        val detail = detail(chat, 2)
        shadowOf(detail).clickMenuItem(R.id.edit_group)
        // The edit menu item starts ChangeGroupSubjectActivity, which is built from that started
        // intent.
        val activity = Robolectric.buildActivity(ChangeGroupSubjectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.edit_group_name).setText("New name")
        shadowOf(activity).clickMenuItem(R.id.done)
        waitFor("the subject changed") { activity.isFinishing }
        // The rename must show both in the room's subject on the server and in the stored chat's
        // name.
        waitFor("the room subject") { room(chat).subject == "New name" }
        assertEquals("New name", ChatManager2.getInstance().getChat(chat.remoteJid)!!.name)
        waitFor("the notice at bob") { atBob.isNotEmpty() }
        val notice = atBob.poll()!!
        assertEquals(activity.getString(R.string.ChangeGroupSubjectPresenterChangedTitle, "New name"),
                CryptoHelper.decryptWithPrivateKey(notice.body, SignedIn.restLogin("bob", "bob-device").privateKey))
    }

    @Test
    fun theActiveRoomsAreEnteredAgainAndTheirParticipantsSyncedWhenTheAppComesToTheForeground() {
        val chat = createGroup("Back again", "bob")
        // alice leaves, and carol becomes a member while alice is out, so only a re-entry and a
        // sync can make carol show up.
        room(chat).leave()
        room(chat).grantMembership(JidCreate.from("carol@xmpp-service"))
        // the app comes to the foreground: its first activity starts (the process lifecycle's ON_START)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Starting HomeActivity is what brings the app to the foreground here.
        waitFor("the room entered again") { room(chat).isJoined }
        var stored = listOf<String>()
        waitFor("carol among the stored participants") {
            // Cleared each round so that the participants come from a fresh read.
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
        // button_add starts AddParticipantActivity, built from that intent.
        val activity = Robolectric.buildActivity(AddParticipantActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSelector)
        // Waits for laid-out rows, since tap needs a positioned view.
        waitFor("the contacts") { list.adapter!!.itemCount > 0 && list.childCount > 0 }
        // carol's row, found by its shown name, gets a finger's tap.
        tap((0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.contact_username).text.toString().lowercase().contains("carol") })
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        // The screen closes once the choice is sent; membership is then checked on the server.
        waitFor("the screen to close") { activity.isFinishing }
        waitFor("carol a member") { room(chat).members.any { it.jid.toString() == "carol@xmpp-service" } }
    }


    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun newGroupActivityCreatesTheRoomWithTheChosenContactsAndOpensItsChat() {
        // Makes sure bob and carol are alice's contacts before the picker lists them.
        contacts()
        val invited = LinkedBlockingQueue<String>()
        // Invitation listeners on bob's and carol's connections record "login roomjid" for each
        // invite.
        others.filter { it.user.localpart.toString() in listOf("bob", "carol") }.forEach { other ->
            MultiUserChatManager.getInstanceFor(other).addInvitationListener { _, room, _, _, _, _, _ -> invited.add("${other.user.localpart} ${room.room}") }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<FloatingActionButton>(R.id.dialog_fab).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 of the new-chat dialog starts NewGroupActivity.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(NewGroupActivity::class.java.name, next.component!!.className)
        val activity = Robolectric.buildActivity(NewGroupActivity::class.java, next).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSelector)
        // Exactly two rows, bob and carol.
        waitFor("the contact list") { list.adapter!!.itemCount == 2 }
        // the name field shows on screen under the toolbar, saying what it is for
        val name = activity.findViewById<EditText>(R.id.roomName)
        val field = activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.group_name_text_input_layout)
        // At the set screen size, both the name field and the fab must show, and the field must
        // sit below the toolbar.
        assertTrue(name.getGlobalVisibleRect(Rect()) && activity.findViewById<View>(R.id.fab).getGlobalVisibleRect(Rect()))
        assertTrue(activity.findViewById<View>(R.id.toolbar).bottom <= field.top)
        // The label may be set on the TextInputLayout or on the EditText, so either hint is
        // accepted.
        assertEquals(activity.getString(R.string.NewGroupName), (field.hint ?: name.hint).toString())
        // both contacts chosen by a finger's tap on their rows, each marked
        (0 until 2).forEach { tap(list.findViewHolderForAdapterPosition(it)!!.itemView) }
        // A chosen row gets a background on frameLayoutContact; both rows must have one.
        assertTrue((0 until 2).all { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.frameLayoutContact).background != null })
        activity.findViewById<EditText>(R.id.roomName).setText("Lunch")
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()

        // NewGroupActivity finishes once the room is made and its chat opened.
        waitFor("the chat to open") { activity.isFinishing }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        // The opened chat comes as a RallavikChat parcel under "jid".
        val chat = opened.getParcelableExtra<RallavikChat>("jid")!!
        assertEquals("Lunch", ChatManager2.getInstance().getChat(chat.remoteJid)!!.name)
        val room = MultiUserChatManager.getInstanceFor(ConnectionManager.getInstance().connection!!).getMultiUserChat(chat.remoteJid.entityBareJid)
        // Members are sorted, so the order the server returns does not matter.
        assertEquals(listOf("bob@xmpp-service", "carol@xmpp-service"), room.members.map { it.jid.toString() }.sorted())
        assertEquals("Lunch", room.subject)
        // each of them is invited, so their apps learn of the group
        waitFor("bob's and carol's invitations") { invited.toSet() == setOf("bob ${room.room}", "carol ${room.room}") }
        // carol, a member, may enter
        MultiUserChatManager.getInstanceFor(others.first { it.user.localpart.toString() == "carol" }).getMultiUserChat(room.room).join(Resourcepart.from("Carol|carol"))
    }
    @Test
    fun anInvitationIntoBobsRoomStoresTheGroupAndItsSealedMessagesArrive() {
        contacts()
        val bob = others.first { it.user.localpart.toString() == "bob" }
        // A room id with the current time in it, so each run makes a new room.
        val id = "bobs" + System.currentTimeMillis()
        val token = SignedIn.restLogin("bob", "bob-device").userWebLogin!!.token!!
        // bob registers the room's key pair under that id at the key service before the room
        // exists.
        val keys = SignedIn.api.createRoomKeys(token, "bob-device", "/api/chat/rallavik-services/v1/keys/mucKey/", RequestMucId(id)).execute().body()!!
        val room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom("$id@muc.example"))
        // makeInstant accepts the default configuration, so the room opens at once.
        room.create(Resourcepart.from("Bob|bob")).makeInstant()
        room.changeSubject("Weekend")
        // alice is made a member before she is invited.
        room.grantMembership(JidCreate.from("alice@xmpp-service"))
        room.invite(JidCreate.entityBareFrom("alice@xmpp-service"), "")

        // Waits until the app has stored the chat and its own MultiUserChat for it is joined.
        waitFor("the group stored and entered") { ChatManager2.getInstance().getChat(JidRallavik(room.room))?.let { room(it).isJoined } == true }
        // The stored name comes from the subject bob set.
        waitFor("the group named after the room's subject") { ChatManager2.getInstance().getChat(JidRallavik(room.room))!!.name == "Weekend" }
        // Sealed with the public key from createRoomKeys.
        val text = TextMessage(Message.Type.groupchat, "Bob", CryptoHelper.encryptWithPublicKey("¿Playa el sábado?", keys.publicKey), "text", 0, 1).build()
        room.sendMessage(text)
        var stored: ChatMessage? = null
        waitFor("bob's message stored") { ChatRepository.getInstance().subscribeToMessage(text.stanzaId) { stored = it }; stored != null }
        assertEquals("¿Playa el sábado?", stored!!.body)
    }

    @Test
    fun theGroupPhotoIsChangedAndRemovedFromTheDetailScreenAndTheRoomIsTold() {
        val chat = createGroup("Faces", "bob")
        // bob's copy of the room key, used to read alice's notices.
        val key = SignedIn.api.getRoomKeys(SignedIn.restLogin("bob", "bob-device").userWebLogin!!.token!!, "bob-device",
                "/api/chat/rallavik-services/v1/keys/muckey/mucId/${chat.id}").execute().body()!!
        val atBob = LinkedBlockingQueue<String>()
        val room = MultiUserChatManager.getInstanceFor(others.first { it.user.localpart.toString() == "bob" }).getMultiUserChat(chat.remoteJid.entityBareJid)
        // Photo notices are recorded as "photo", and messages as their decrypted text.
        room.addMessageListener {
            when (it.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)?.subtype) {
                "chat.photo" -> atBob.add("photo")
                "chat.message" -> atBob.add(CryptoHelper.decryptWithPrivateKey(it.body, key.privateKey))
            }
        }
        room.join(Resourcepart.from("Bob|bob"))
        val activity = detail(chat, 2)
        // The group photo file in the app's private pictures folder, named by the chat id.
        val photo = File(activity.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE), chat.id)
        // Reads the uploaded object stored under the chat id afresh on each call.
        val uploaded = { ChatUtils.getOrCreateS3Client()!!.getObject("example-media-bucket", chat.id).objectContent.use { it.readBytes() } }
        // Opens the photo dialog from the image and picks an item: 1 chooses a photo, 2 removes
        // it.
        fun choose(item: Int) {
            activity.findViewById<View>(R.id.image).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        }

        choose(1) // pick a photo: the gallery opens and hands back the image chosen there
        assertEquals(AlbumsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val picked = File(activity.cacheDir, "team.png").also { file -> file.outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The gallery's listener is called directly with the picked 64 by 64 red PNG, as the
        // gallery would call it on return.
        Gallery.config.listener!!.onFilesSelected(arrayListOf(MediaItem(0, picked.path, "")))
        // Both the chat.photo notice and the text notice must reach bob.
        waitFor("the photo and its notice at bob") { atBob.containsAll(listOf("photo", activity.getString(R.string.change_icon_group))) }
        // The local file and the uploaded object must hold the same bytes.
        assertArrayEquals(photo.readBytes(), uploaded())

        // Cleared so the earlier notices cannot satisfy the removal's wait.
        atBob.clear()
        choose(2) // remove: the default group image takes its place
        waitFor("the default photo and its notice at bob") { atBob.containsAll(listOf("photo", activity.getString(R.string.remove_icon_group))) }
        // After removal, the default image must be both the local file and the upload.
        assertArrayEquals(photo.readBytes(), uploaded())
    }

    @Test
    fun theNotificationLevelChosenOnTheDetailScreenIsKeptAndShown() {
        val chat = createGroup("Quiet", "bob")
        val activity = detail(chat, 2)
        activity.findViewById<View>(R.id.linearNotifications).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the notifications dialog, then its positive button.
        dialog.listView.performItemClick(null, 2, 2) // private
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // getCallCount for the chat's bare jid returns the chosen level, 2.
        assertEquals(2, ChatManager2.getInstance().getCallCount(chat.remoteJid.bareJidString))
        waitFor("the level shown") { activity.findViewById<TextView>(R.id.valueNotification).text == activity.getString(R.string.ChatDetailActionPrivateNotifications) }
    }

    @Test
    fun theSharedMediaRowOpensTheGroupsMediaGrid() {
        val chat = createGroup("Album", "bob")
        val activity = detail(chat, 2)
        // The shared media row starts MultimediaGridActivity with the chat id as dialogId.
        activity.findViewById<View>(R.id.linearFileShare).performClick()
        val grid = shadowOf(activity).nextStartedActivity
        assertEquals(MultimediaGridActivity::class.java.name, grid.component!!.className)
        assertEquals(chat.id, grid.getStringExtra("dialogId"))
        val screen = Robolectric.buildActivity(MultimediaGridActivity::class.java, grid).setup().get()
        // A fresh group has no media, so the placeholder text shows.
        waitFor("no media yet") { screen.findViewById<View>(R.id.placeholderTextView).visibility == View.VISIBLE }
    }

    @Test
    fun aGroupLeftIsDeletedFromItsDetailScreen() {
        val chat = createGroup("Old team", "bob", "carol")
        val room = room(chat)
        val first = detail(chat, 3)
        // carol is made admin before alice leaves.
        act(first, "carol", R.string.GroupChatDetailPresenterActionMakeAdmin)
        waitFor("carol admin") { room.admins.any { it.jid.toString() == "carol@xmpp-service" } }
        first.findViewById<View>(R.id.button_leave).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Leaving stores the chat as GROUP_CHAT_DISABLED.
        waitFor("the group disabled") { ChatManager2.getInstance().getChat(chat.remoteJid)?.chatType == ChatType.GROUP_CHAT_DISABLED }

        // A new detail screen for the left group, opened without a count.
        val activity = detail(chat)
        val button = activity.findViewById<Button>(R.id.button_leave)
        waitFor("the delete button") { button.text == activity.getString(R.string.GroupDetailActionDeleteGroup) }
        // Deleting asks for confirmation and then starts the chats tab; peek leaves that intent in
        // the queue.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the chats tab") { shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        // clearAll2 runs before the read, so a copy held in memory cannot answer for the deleted
        // chat.
        ChatManager2.getInstance().clearAll2()
        assertNull(ChatManager2.getInstance().getChat(chat.remoteJid))
    }
}
