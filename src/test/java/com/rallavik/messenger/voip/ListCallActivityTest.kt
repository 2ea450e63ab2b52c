/*
 * Robolectric tests of the call log screen. Each test stores CallInfo records through CallCache,
 * builds ListCallActivity so it loads them, and checks its RecyclerView. The rows() helper lays
 * the list out first, so that view holders exist for findViewHolderForAdapterPosition. The cases
 * cover newest-first order with delete by long press and menu, a rebound row dropping a stale
 * tint, and an empty log refilling once an ended-call event is posted on EventBus.
 */
package com.rallavik.messenger.voip

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.voip.presenter.CallInfo
import com.rallavik.messenger.voip.utils.CallSoundPlayer
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call log screen over the stored calls. */
@RunWith(RobolectricTestRunner::class)
class ListCallActivityTest {
    private fun rows(list: RecyclerView): Int {
        // A RecyclerView has no view holders until it is measured and laid out, and the exact 1080
        // by 1920 bounds leave room for every row here. A missing adapter counts as 0 rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.adapter?.itemCount ?: 0
    }

    private val bob = JidRallavik("bob@xmpp-host.example")

    /** The call log screen opened over [calls], stored as the app stores a call. */
    private fun callLogOver(vararg calls: CallInfo): ListCallActivity {
        ChatDatabase.instance.openWritableDatabase()
        calls.forEach { CallCache.instance.store(it) }
        // This runs after the stores so that the screen loads them; setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(ListCallActivity::class.java).setup().get()
    }

    @Test
    fun theCallLogListsTheStoredCallsNewestFirstAndDeletesTheSelected() {
        val activity = callLogOver(CallInfo("d1", bob, 7, "voice", "1700000000000", "00:05", "c1"),
                CallInfo("d1", bob, 6, "video", "1700000100000", "", "c2"))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, rows(list))
        // c2 (1700000100000) is newer than c1 (1700000000000), so row 0 holds c2; the later check
        // that only c1 remains confirms this order.
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("bob", newest.findViewById<android.widget.TextView>(R.id.contact_username).text.toString())

        // A long press selects the row; Delete marks it deleted and the list reloads without it.
        newest.findViewById<View>(R.id.frameLayoutCall).performLongClick()
        shadowOf(activity).clickMenuItem(R.id.delete_calls)
        assertEquals(1, rows(list))
        assertEquals("c1", CallCache.instance.getCalls().single().callId)
    }

    @Test
    fun aReusedRowOfAnAnsweredCallShowsTheOutgoingMarkWithoutItsGreen() {
        val list = callLogOver(CallInfo("d1", bob, 7, "voice", "1700000100000", "00:05", "c1"),
                CallInfo("d1", bob, 5, "voice", "1700000000000", "00:03", "c2")).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, rows(list))
        // the answered call's row, bound again to the outgoing call as a scrolled list reuses it
        val row = list.findViewHolderForAdapterPosition(0)!!
        val mark = row.itemView.findViewById<android.widget.ImageView>(R.id.img_call_made)
        // Row 0 holds c1, the newer call, and its mark carries a tint.
        assertNotNull(mark.colorFilter)
        // The adapter is typed with a wildcard, so this cast is needed to call onBindViewHolder
        // directly. Binding position 1 reuses this holder for c2.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(row, 1)
        assertNull(mark.colorFilter)
    }

    @Test
    fun aCallEndedWhileTheEmptyLogShowsReplacesTheNoCallsText() {
        val activity = callLogOver()
        val noCalls = activity.findViewById<View>(R.id.callNotAvailable)
        assertEquals(View.VISIBLE, noCalls.visibility)
        // a call ends as the app ends one: stored, then the ended-call event reloads the log
        CallCache.instance.store(CallInfo("d1", bob, 7, "voice", "1700000000000", "00:05", "c1"))
        EventBus.getDefault().post(CallSoundPlayer())
        // This runs whatever is queued on the main looper, so a reload delivered there has
        // finished before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, rows(activity.findViewById(R.id.recyclerView)))
        assertEquals(View.GONE, noCalls.visibility)
    }
}
