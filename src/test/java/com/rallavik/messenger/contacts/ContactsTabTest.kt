package com.rallavik.messenger.contacts

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.xmpp.ConnectionManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.packet.RosterPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The contacts tab of Home: alice's roster holds bob; a tap opens his chat, a long press his profile or the delete. */
@RunWith(RobolectricTestRunner::class)
class ContactsTabTest {
    @Test
    fun bobOnTheRosterShowsAndOpensHisChatProfileAndDelete() {
        // the roster on prosody, made before the app signs in (bob accepts alice's subscription)
        // bob accepts from his login on: a subscription request left pending for him by an earlier test (the app
        // asks for his presence when it opens his chat) was refused at his login, and the refusal left alice's new one unanswered.
        // The default is his client's alone: it is put back before any other connection (the app's too) is made.
        val appDefault = Roster.getDefaultSubscriptionMode()
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all)
        val bob = try { SignedIn.smack("bob") } finally { Roster.setDefaultSubscriptionMode(appDefault) }
        val aliceElsewhere = SignedIn.smack("alice", "elsewhere")
        val bobJid = JidCreate.entityBareFrom("bob@xmpp-service")
        Roster.getInstanceFor(aliceElsewhere).createEntry(bobJid, "Bob", null)
        assertTrue(SignedIn.waitFor(30) { Roster.getInstanceFor(aliceElsewhere).getEntry(bobJid)?.type in listOf(RosterPacket.ItemType.to, RosterPacket.ItemType.both) })   // slow on a busy machine
        aliceElsewhere.disconnect()
        try {
            ContactsTestKit.signIn("alice", 5)
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            val tab = home.supportFragmentManager.fragments.filterIsInstance<ContactsFragment>().single()
            val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            fun rows(): Int { list.measure(0, 0); list.layout(0, 0, 1000, 2000); return list.adapter!!.itemCount }
            assertTrue(SignedIn.waitFor { rows() == 1 })
            assertEquals("bob@xmpp-service", (list.adapter as ContactsAdapter2).getItem(0).jid.getBareJidString())
            // the search on this tab: no match shows the empty state, and an accented "Bób" finds Bob
            home.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
            val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_chat).actionView as SearchView
            search.findViewById<View>(R.id.search_button).performClick()
            val placeholder = tab.requireView().findViewById<View>(R.id.placeholderTextView)
            search.setQuery("zz", false)
            assertTrue(SignedIn.waitFor { placeholder.visibility == View.VISIBLE })
            search.setQuery("Bób", false)
            assertTrue(SignedIn.waitFor { placeholder.visibility != View.VISIBLE && rows() == 1 })
            search.setQuery("", false)

            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val chat = shadowOf(home).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, chat.component!!.className)
            assertEquals("bob@xmpp-service", chat.getParcelableExtra<RallavikChat>("jid")!!.remoteJid.getBareJidString())

            fun longPress(choice: Int) {
                list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
                shadowOf(Looper.getMainLooper()).idle()
            }
            longPress(0)
            val profile = shadowOf(home).nextStartedActivity
            assertEquals(ChatDetailActivity::class.java.name, profile.component!!.className)
            assertEquals("bob@xmpp-service", profile.getStringExtra("jid"))

            longPress(1)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // alice no longer follows bob's presence, and the tab shows its empty state
            assertTrue(SignedIn.waitFor { tab.requireView().findViewById<View>(R.id.placeholderTextView).visibility == View.VISIBLE })
            assertTrue(SignedIn.waitFor { ContactsTestKit.roster().getEntry(bobJid)?.type != RosterPacket.ItemType.to })
        } finally {
            ContactsTestKit.forget("bob")
            bob.disconnect()
            ConnectionManager.getInstance().disconnect()
        }
    }
}
