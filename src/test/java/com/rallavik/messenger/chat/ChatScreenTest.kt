/*
 * Drives the chat with bob on a Robolectric screen of 360 by 640 dp at xxhdpi, as set by the
 * Config qualifiers, and checks the layout by comparing the on-screen rectangles of the title, the
 * message list and the input. Both tests first have bob send messages and open the chat through
 * the AliceAndBob helpers. The second test then clicks the toolbar content and reads the started
 * activity from the activity's shadow.
 */
package com.rallavik.messenger.chat

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat with bob as a phone shows it: the toolbar, the messages, the input; its header opens bob's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ChatScreenTest : AliceAndBob() {
    /**
     * Returns the view's visible rectangle in window coordinates, and fails when
     * getGlobalVisibleRect reports no visible part, so every call is also a visibility check.
     */
    private fun onScreen(activity: ChatActivity, id: Int): Rect {
        val rect = Rect()
        assertTrue("view $id not on screen", activity.findViewById<View>(id).getGlobalVisibleRect(rect))
        return rect
    }

    @Test
    fun showsTheTitleOnTopTheMessagesAndTheInputAtTheBottom() {
        listOf("Uno", "Dos", "Tres").forEach { bobSays(it) }
        val chat = openChatWithBob()
        val title = onScreen(chat, ViewIds.text_title)
        // The title must equal the name the ChatManager2 cache holds for bob's chat; the !! fails
        // the test if there is no such chat.
        assertEquals(ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.name, chat.findViewById<TextView>(ViewIds.text_title).text.toString())
        val list = onScreen(chat, ViewIds.recyclerChatMessages)
        // Only the children the RecyclerView has actually laid out are collected, not every
        // adapter item, so the check below sees what a user would see.
        val rows = chat.findViewById<RecyclerView>(ViewIds.recyclerChatMessages).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        // Rows without a message_text view are dropped, and a text counts only if part of it is
        // visible.
        val shown = rows.mapNotNull { it.findViewById<TextView>(R.id.message_text) }.filter { it.getGlobalVisibleRect(Rect()) }.map { it.text.toString() }
        assertTrue("shown: $shown", shown.containsAll(listOf("Uno", "Dos", "Tres")))
        val input = onScreen(chat, ViewIds.messageEditText)
        // These calls are made only for their visibility check; the returned rectangles are not
        // used.
        onScreen(chat, ViewIds.attachmentsButton); onScreen(chat, ViewIds.cameraButton); onScreen(chat, ViewIds.imageViewAudio)
        val height = chat.window.decorView.height
        // Title above list, list above input, and the input must end in the bottom tenth of the
        // window; for example, a 1920 px window needs input.bottom above 1728.
        assertTrue("title $title, list $list, input $input", title.bottom <= list.top && list.bottom <= input.top && input.bottom > height * 9 / 10)
    }

    @Test
    fun tappingTheHeaderOpensTheContactDetail() {
        bobSays("Hola")
        val chat = openChatWithBob()
        chat.findViewById<View>(ViewIds.toolbar_content).performClick()
        idle()
        // The next started activity is read only after idling, so a start that the click posts to
        // the main looper is also seen.
        assertEquals(ChatDetailActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }
}
