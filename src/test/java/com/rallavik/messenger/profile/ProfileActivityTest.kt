/*
 * Drives ProfileActivity under Robolectric after signing alice in through ContactsTestKit. Each
 * tap is followed into the screen it starts: the intent is taken from
 * shadowOf(...).nextStartedActivity and that activity is built from it. Results that arrive in the
 * background are polled with waitFor until they show up in the view or in SessionManager. The
 * third test holds the Anko background executor so that a tap lands while the account is still
 * loading, then puts the executor back.
 */
package com.rallavik.messenger.profile

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.activities.ChangeNickNameActivity
import com.rallavik.messenger.presentation.activities.StatusActivity
import com.rallavik.messenger.profile.presentation.activities.OfficeHoursActivity
import com.rallavik.messenger.profile.presentation.activities.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/**
 * ProfileActivity shows the signed-in account's licence level and expiry date, and its
 * office-hours row opens OfficeHoursActivity; a nickname changed through ChangeNickNameActivity
 * is sent in the presence and kept as the account's, as is a status picked in StatusActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @Test
    fun showsTheLicenceAndOpensOfficeHours() {
        ContactsTestKit.signIn("alice", 11)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val level = activity.findViewById<TextView>(R.id.levelTextView)
        // The level text is filled in only after the account loads, so it is polled before being
        // compared; comparing at once could see an empty view.
        assertTrue(waitFor { level.text.isNotEmpty() })
        assertEquals("PENTAGON", level.text.toString())
        // The expected text is the stored expiration time formatted as day/month/year in the
        // default time zone and locale, so the check holds whatever that stored date is.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date(ChatDatabase.getUserStorage().getExpirationDate())),
                activity.findViewById<TextView>(R.id.expirationDateTextView).text.toString())

        activity.findViewById<TextView>(R.id.availableHours).performClick()
        assertEquals(OfficeHoursActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewNicknameIsSentAndKept() {
        ContactsTestKit.signIn("alice", 5)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val nick = profile.findViewById<TextView>(R.id.nickName)
        // The predicate never holds, so this call only lets time pass for the account to load
        // before the nickname is tapped, unlike the next test.
        waitFor(3) { false }
        nick.performClick()
        val change = shadowOf(profile).nextStartedActivity
        assertEquals(ChangeNickNameActivity::class.java.name, change.component!!.className)
        // Building the editor from the intent the profile started carries its extras over, as a
        // real start would.
        val activity = Robolectric.buildActivity(ChangeNickNameActivity::class.java, change).setup().get()
        // nanoTime() % 1000 adds a number from 0 to 999, e.g. "Alicia 417", so the new nickname is
        // unlikely to equal the one an earlier run left in the session.
        val name = "Alicia " + System.nanoTime() % 1000
        // The surrounding spaces are typed on purpose: the wait below expects the session nickname
        // without them.
        activity.findViewById<EditText>(R.id.changeNickName).setText(" $name ")
        shadowOf(activity).clickMenuItem(R.id.done)
        assertTrue(activity.isFinishing)
        assertTrue(waitFor { SessionManager.getInstance().nickname == name })
    }

    @Test
    fun aTapOnTheNicknameBeforeTheAccountIsShownOpensTheEditor() {
        ContactsTestKit.signIn("alice", 5)
        // the account is still loading: the background work waits behind a task that holds it
        val loading = java.util.concurrent.CountDownLatch(1)
        val executor = org.jetbrains.anko.BackgroundExecutor.executor
        // A single-thread executor whose only thread is parked on the latch. Every task handed to
        // it queues behind that one until countDown(), so the profile cannot finish loading before
        // the tap.
        val held = java.util.concurrent.Executors.newSingleThreadExecutor().apply { submit { loading.await() } }
        org.jetbrains.anko.BackgroundExecutor.executor = held
        try {
            val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            profile.findViewById<TextView>(R.id.nickName).performClick()
            assertEquals(ChangeNickNameActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        } finally {
            // Releasing the latch, shutting the executor down and restoring Anko's own executor
            // happen even on failure; otherwise later tests would queue their background work
            // behind a blocked thread.
            loading.countDown()
            held.shutdown()
            org.jetbrains.anko.BackgroundExecutor.executor = executor
        }
    }

    @Test
    fun aStatusPickedFromTheListIsSentAndKept() {
        ContactsTestKit.signIn("alice", 5)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val status = profile.findViewById<TextView>(R.id.statusTextView)
        assertFalse(status.hint.isNullOrEmpty())   // the row says what it is before any status is set
        status.performClick()
        val activity = Robolectric.buildActivity(StatusActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_status)
        // Clicks position 1 with id 1. The text expected below is read from the same index of
        // R.array.status, so the two stay paired if the array changes.
        list.performItemClick(null, 1, 1)
        val chosen = activity.resources.getStringArray(R.array.status)[1]
        shadowOf(activity).clickMenuItem(R.id.action_save)
        assertTrue(activity.isFinishing)
        // The picked text is awaited in the session account's phone field rather than checked at
        // once.
        assertTrue(waitFor { SessionManager.getInstance().account?.phone == chosen })
    }
}
