/*
 * Shows two chat bottom sheets on a bare host activity, without the AliceAndBob setup, and checks
 * what each does. The contact sheet must render the name and phone handed to it in its arguments
 * Bundle. The attachments sheet must forward each button click to the listener methods of the
 * hosting activity. Each sheet is shown through the host's fragment manager, and the main looper
 * is idled before any view is looked up.
 */
package com.rallavik.messenger.chat

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.ContactBottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatSheetsTest {

    /** Stands for ChatActivity: records which attachment the user chose. */
    class Host : AppCompatActivity(), AttachmentsBottomSheetFragment.BottomSheetListener {
        /**
         * Entries are appended in click order, and the test compares them as an ordered list.
         */
        val chosen = ArrayList<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because AppCompat checks for an AppCompat
            // theme while the activity is being created.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onGalleryMediaClick() { chosen.add("gallery") }
        override fun onGalleryDocumentClick() { chosen.add("document") }
        override fun onVideoClick() { chosen.add("video") }
        override fun onLocationClick() { chosen.add("location") }
        override fun onShareContactClick() { chosen.add("contact") }
    }

    /**
     * JUnit makes a new test object for each test, so every test gets a freshly set-up host with
     * an empty chosen list.
     */
    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    @Test
    fun contactCardShowsTheReceivedNameAndPhone() {
        val sheet = ContactBottomSheetDialogFragment()
        sheet.arguments = Bundle().apply {
            putString("extra_contact_name", "Ana Ruiz")
            putString("extra_contact_phone", "+34 600 000 000")
        }
        sheet.show(host.supportFragmentManager, "contact")
        // Idling the main looper lets the fragment transaction commit and the views inflate;
        // requireView would throw before that.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Ana Ruiz", sheet.requireView().findViewById<TextView>(R.id.contact_username).text.toString())
        assertEquals("+34 600 000 000", sheet.requireView().findViewById<TextView>(R.id.item_subtitle).text.toString())
    }

    @Test
    fun attachmentsSheetHandsEachChoiceToTheChat() {
        val sheet = AttachmentsBottomSheetFragment("ana@xmpp-host.example")
        sheet.show(host.supportFragmentManager, "attachments")
        shadowOf(Looper.getMainLooper()).idle()

        // The buttons are looked up in the sheet's dialog, and the !! fails if the sheet has no
        // dialog.
        val dialog = sheet.dialog!!
        dialog.findViewById<View>(R.id.videoButton).performClick()
        dialog.findViewById<View>(R.id.locationButton).performClick()
        dialog.findViewById<View>(R.id.galleryDocument).performClick()

        // One entry per click, in the same order: videoButton, locationButton and galleryDocument
        // become video, location and document.
        assertEquals(listOf("video", "location", "document"), host.chosen)
    }
}
