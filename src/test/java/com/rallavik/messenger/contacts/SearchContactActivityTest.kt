/*
 * Walks the add-contact path as alice. It starts from HomeActivity's floating button and its first
 * dialog item, goes on to SearchContactActivity, and ends at AddContactsActivity, whose Done menu
 * item puts carol on the XMPP roster. Each screen is built from the intent the previous one
 * started, so the extras passed between them are the ones the app itself produced. carol is
 * forgotten before and after, so the test starts without her and leaves the roster as it found it.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.SignedIn
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The chats tab's button (Home's dialog_fab → HomePresenter → DialogsPresenter.showNewDialog →
 * DialogsFragment) offers "Add contacts": SearchContactActivity finds carol through the REST
 * replacement's search, a tap picks her, and AddContactsActivity's Done puts her on the roster.
 */
@RunWith(RobolectricTestRunner::class)
class SearchContactActivityTest {
    @Test
    fun theChatsButtonFindsAndAddsAUser() {
        ContactsTestKit.signIn("alice", 5)
        ContactsTestKit.forget("carol")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A check that never passes just waits out the timeout of 2, giving Home time to load
        // before its button is pressed.
        SignedIn.waitFor(2) { false }
        home.findViewById<View>(R.id.dialog_fab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Item 0 of the new-chat dialog starts the search screen.
        val search: Intent = shadowOf(home).nextStartedActivity
        assertEquals(SearchContactActivity::class.java.name, search.component!!.className)

        val activity = Robolectric.buildActivity(SearchContactActivity::class.java, search).setup().get()
        activity.findViewById<EditText>(R.id.contactName).setText("carol")
        val list = activity.findViewById<RecyclerView>(R.id.searchRecyclerSelector)
        // Both the adapter count and laid-out children are needed: the search result arrives
        // asynchronously, and a click needs a child view to exist.
        assertTrue(SignedIn.waitFor { list.adapter!!.itemCount > 0 && list.childCount > 0 })
        // Exactly one match for carol is expected, so the first child is her row.
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        // Tapping her row selects her, and the fab passes the selection on to AddContactsActivity.
        activity.findViewById<View>(R.id.fab).performClick()
        val add: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(AddContactsActivity::class.java.name, add.component!!.className)

        val adding = Robolectric.buildActivity(AddContactsActivity::class.java, add).setup().get()
        shadowOf(adding).clickMenuItem(R.id.done)
        // The roster check sits inside try so that carol is removed even when the wait fails,
        // leaving the next test's starting roster unchanged.
        try {
            assertTrue(SignedIn.waitFor { ContactsTestKit.roster().contains(JidCreate.entityBareFrom("carol@xmpp-service")) })
        } finally {
            ContactsTestKit.forget("carol")
        }
    }
}
