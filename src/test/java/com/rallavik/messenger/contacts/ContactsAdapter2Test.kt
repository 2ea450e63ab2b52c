/*
 * Builds a ContactsAdapter2 with two contacts, binds it to a RecyclerView that is laid out by
 * hand, and checks each row. It covers the name text, the presence dot's drawable for each rating,
 * and that a click and a long press report the row's adapter position. It also shows that
 * updateOnlineStatus redraws the dot from a rating alone, and that setShowOnline(false) makes
 * later updates hide the dot.
 */
package com.rallavik.messenger.contacts

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsAdapter2Test {
    /**
     * Every contact gets the last name "Doe", so the expected text is the first name followed by "
     * Doe".
     */
    private fun contact(jid: String, first: String, rating: Int) =
            Contact2(JidRallavik(jid)).apply { firstName = first; lastName = "Doe"; this.rating = rating }

    @Test
    fun rowsShowNameAndPresenceDotAndReportTheirPosition() {
        val taps = ArrayList<Int>()
        val longPresses = ArrayList<Int>()
        val adapter = ContactsAdapter2({ taps.add(it) }, { longPresses.add(it) })
        adapter.setContacts(listOf(contact("ann@xmpp-host.example", "Ann", Contact2.Priority.low),
                contact("bob@xmpp-host.example", "Bob", Contact2.Priority.high)))
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        // Without an exact measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null. 1080x1920 px is tall enough for both
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val holder = list.findViewHolderForAdapterPosition(1) as ContactsAdapter2.ContactViewHolder

        assertEquals("Bob Doe", holder.itemView.findViewById<TextView>(R.id.contact_username).text.toString())
        val dot = holder.itemView.findViewById<TextView>(R.id.circle_online)
        // Bob's rating is Priority.high, and his dot is drawn from circle_away.
        assertEquals(R.drawable.circle_away, shadowOf(dot.background).createdFromResId)

        val first = list.findViewHolderForAdapterPosition(0) as ContactsAdapter2.ContactViewHolder
        // Ann's rating is Priority.low, and her dot is drawn from circle_online.
        assertEquals(R.drawable.circle_online, shadowOf(first.itemView.findViewById<TextView>(R.id.circle_online).background).createdFromResId)
        first.itemView.performClick()
        holder.itemView.performLongClick()
        // Each callback gets the adapter position of the row. Ann at 0 was tapped and Bob at 1 was
        // long-pressed, so each list holds one entry.
        assertEquals(listOf(0), taps)
        assertEquals(listOf(1), longPresses)

        // Going offline: a rating-only update, then hiding every dot.
        holder.updateOnlineStatus(0)
        // A rating of 0 switches the same dot view to circle_offline without rebinding the row.
        assertEquals(R.drawable.circle_offline, shadowOf(dot.background).createdFromResId)
        adapter.setShowOnline(false)
        // After setShowOnline(false), even a rating that showed a dot earlier leaves it hidden.
        holder.updateOnlineStatus(Contact2.Priority.low)
        assertEquals(View.GONE, dot.visibility)

    }
}
