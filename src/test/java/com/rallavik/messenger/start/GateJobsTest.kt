/*
 * Runs the screens behind the gate from a signed-in state built by signIn(). That helper wipes the
 * account rows, makes alice's login from SignedIn the session account and stored profile, and
 * marks the licence as just checked and unexpired. Screens are opened with StartJobs.open(), and
 * StartJobs.opened() reports the class names of activities started, which later calls no longer
 * return, so each test sees what a screen led to. tap() sends real touch events through the window
 * and so exercises what covers what, unlike performClick(). The passcode tests rely on
 * GeneralPreferences for the hash, salt and last pause time.
 */
package com.rallavik.messenger.start

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.rallavik.documents.DocumentsActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.presentation.activities.PasscodeLockActivity
import com.rallavik.messenger.presentation.activities.PasscodeLockSettingsActivity
import com.rallavik.messenger.presentation.activities.SetUserBasicInfoActivity
import com.rallavik.messenger.presentation.activities.TermsActivity
import com.rallavik.messenger.presentation.fragments.PasscodeSetFragment
import com.rallavik.messenger.security.DatabaseKeyManager
import com.rallavik.messenger.start.StartJobs.open
import com.rallavik.messenger.start.StartJobs.opened
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.ui.components.HomeTabLayout
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Behind the gate: the state a granted login leaves (SignedIn), then the program's screens from Home. */
@RunWith(RobolectricTestRunner::class)
class GateJobsTest {
    /** Signed in as alice with a licence checked just now; [nickname] is the first-run profile's. */
    private fun signIn(nickname: String = "Alice") {
        // One account per install: no profile or licence rows left by other tests.
        val db = ChatDatabase.getInstance().getWritableDatabase(DatabaseKeyManager.getDatabaseKey())
        listOf("profile", "license", "addon").forEach { db.delete(it, null, null) }
        val login = SignedIn.asUser("alice")
        // The account's jid is the login's first jid and its token is the web-login token; the !!
        // calls fail the test early if SignedIn returned a login without them.
        val account = AccountInfo(JidRallavik(login.jids!!.first().jid!!), "alice", login.userWebLogin!!.token!!)
        // sessionId carries the nickname here; the first-run test passes an empty one to reach the
        // nickname screen.
        account.sessionId = nickname
        SessionManager.getInstance().account = account
        ChatDatabase.getUserStorage().saveProfile(account)
        // Marking the licence as checked just now and clearing the expired flag keeps Home from
        // showing the expired cover unless a test sets it.
        ChatDatabase.getUserStorage().setLastUpdateExpiration(System.currentTimeMillis())
        ChatDatabase.getUserStorage().clearExpirate()
    }

    private fun drawer(home: Activity) = home.findViewById<DrawerLayout>(R.id.drawer_layout)

    /** A finger's tap on the window of [screen], [x] pixels into [view] and halfway down it. */
    private fun tap(screen: Activity, view: View, x: Float = view.width / 2f) {
        // The touch point is the view's window position plus [x] across and half its height down;
        // for example, an 80x40 view at (100, 300) with the default x is touched at (140, 320).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp, so the pair reads as a tap. It goes through the decor
        // view, where anything drawn on top receives it first.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, it, at[0] + x, at[1] + view.height / 2f, 0))
        }
    }

    @Test
    fun homeShowsDrawerToolbarAndTabs() {
        signIn()
        val home = open(HomeActivity::class.java)
        assertFalse(home.isFinishing)
        // Nothing else was started: no terms, first-run or lock screen for a fully set-up account.
        assertTrue(opened().isEmpty())
        assertEquals(home.findViewById<Toolbar>(R.id.toolbar).visibility, View.VISIBLE)
        assertTrue((home as HomeActivity).supportActionBar!!.isShowing)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer(home).getDrawerLockMode(home.findViewById<View>(R.id.nav_view)))
        assertEquals(2, home.findViewById<HomeTabLayout>(R.id.sliding_tabs).tabCount)
        // Home opens on the second of its two tabs.
        assertEquals(1, home.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(View.GONE, home.findViewById<View>(R.id.licenseExpiredView).visibility)
    }

    @Test
    fun searchOpensOverTheLogoAndClosesBackToIt() {
        signIn()
        val home = open(HomeActivity::class.java)
        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_chat).actionView as SearchView
        assertTrue(search.isShown)
        search.findViewById<View>(R.id.search_button).performClick()
        assertFalse(search.isIconified)
        // The logo hides while the search field is open and returns when it closes.
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_logo).visibility)
        search.findViewById<View>(R.id.search_close_btn).performClick()
        assertTrue(search.isIconified)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_logo).visibility)
    }

    @Test
    fun termsShowUntilAgreed() {
        signIn()
        // Removing the agreement from the shared preferences makes Home start the terms screen
        // first.
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref_generales", 0).edit().remove("agreed_terms").commit()
        open(HomeActivity::class.java)
        assertEquals(listOf(TermsActivity::class.java.name), opened())
        val terms = open(TermsActivity::class.java)
        terms.findViewById<Button>(R.id.btnAgree).performClick()
        assertTrue(GeneralPreferences.isAgreedTerms())
        // Agreeing starts Home again, and this time Home stays open.
        assertEquals(listOf(HomeActivity::class.java.name), opened())
        assertFalse(open(HomeActivity::class.java).isFinishing)
    }

    @Test
    fun firstRunProfileAsksForTheNicknameAndSavesIt() {
        signIn(nickname = "")
        open(HomeActivity::class.java)
        assertEquals(listOf(SetUserBasicInfoActivity::class.java.name), opened())
        val info = open(SetUserBasicInfoActivity::class.java)
        info.findViewById<EditText>(R.id.nicknameUser).setText("Alicia")
        info.findViewById<Button>(R.id.button_next).performClick()
        // The nickname is taken in the session first; the stored profile row is checked separately
        // below.
        assertTrue(waitFor { SessionManager.getInstance().nickname == "Alicia" })
        assertEquals(listOf(HomeActivity::class.java.name), opened())
        // the profile row is written after the nickname is taken in memory
        var stored: AccountInfo? = null
        // Each poll subscribes afresh and reads the stored profile through the callback until its
        // sessionId holds the new nickname.
        assertTrue(waitFor { ChatDatabase.getUserStorage().subscribe { stored = it }; stored?.sessionId == "Alicia" })
    }

    @Test
    fun passcodeLocksTheAppWhenLeftAndOnlyTheRightCodeUnlocks() {
        signIn()
        // The passcode 1357, switched on and entered twice in the passcode settings.
        val settings = Robolectric.buildActivity(PasscodeLockSettingsActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.passcode_switch_row)
        // Turning the switch row on opens the entry screen, whose passcode field is awaited before
        // anything is typed.
        row.performClick()
        assertTrue(waitFor { settings.findViewById<EditText>(R.id.edit_passcode) != null })
        // The entry screen covers the list: a tap where the row lies behind it opens no second one.
        tap(settings, row, 10f)
        waitFor(1) { false }
        // There is still one PasscodeSetFragment after the tap behind it; a second would mean the
        // row under the entry screen took the touch.
        assertEquals(1, settings.supportFragmentManager.fragments.count { it is PasscodeSetFragment })
        settings.findViewById<EditText>(R.id.edit_passcode).setText("1357")
        waitFor(1) { false }
        // The same code is typed a second time as confirmation; the hash is stored only after
        // that, so it is polled.
        settings.findViewById<EditText>(R.id.edit_passcode).setText("1357")
        assertTrue(waitFor { GeneralPreferences.getPasscodeHash().isNotEmpty() })
        // Called only to drop what was started so far, so the check after stop sees only what
        // leaving starts.
        opened()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Leaving Home starts nothing by itself; the lock comes on return.
        home.pause().stop()
        assertTrue(opened().isEmpty())
        // Back-dating the last pause by a minute makes the return count as long enough away to
        // need the code.
        GeneralPreferences.setLastPauseTime(System.currentTimeMillis() - 60_000)
        home.restart().resume()
        assertEquals(listOf(PasscodeLockActivity::class.java.name), opened())

        val lock = open(PasscodeLockActivity::class.java)
        // Four presses of one key are a wrong code, so the lock screen stays open.
        repeat(4) { lock.findViewById<View>(R.id.button4).performClick() }
        assertFalse(lock.isFinishing)
        // This key sequence is the one expected to match the code set above; the lock then
        // finishes with RESULT_OK and the app is no longer locked.
        listOf(R.id.button4, R.id.button6, R.id.button8, R.id.button10).forEach { lock.findViewById<View>(it).performClick() }
        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertFalse(GeneralPreferences.isAppLocked())
    }

    @Test
    fun backOnTheLockScreenClosesEveryScreen() {
        signIn()
        val home = open(HomeActivity::class.java)
        val lock = open(PasscodeLockActivity::class.java)
        lock.onBackPressed()
        StartJobs.idle()
        // Back cancels the lock, and Home behind it finishes too.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).resultCode)
        assertTrue(home.isFinishing)
    }

    @Test
    fun oldMd5PasscodeIsUpgradedAndStillUnlocks() {
        // With the salt cleared, the stored hash is a plain MD5 hex of 2468.
        GeneralPreferences.setPasscodeSalt("")
        GeneralPreferences.setPasscodeHash(BackupUtils.md5Hex("2468"))
        assertFalse(SessionManager.verifyPasscode("1111"))
        assertTrue(SessionManager.verifyPasscode("2468"))
        // The first correct check stores a salt; afterwards the right code still verifies and a
        // wrong one still fails.
        assertTrue(GeneralPreferences.getPasscodeSalt().isNotEmpty())
        assertTrue(SessionManager.verifyPasscode("2468"))
        assertFalse(SessionManager.verifyPasscode("1111"))
    }

    @Test
    fun expiredLicenceCoversHome() {
        signIn()
        // Marks the licence as expired after signIn() cleared it.
        ChatDatabase.getUserStorage().setExpirate()
        val home = open(HomeActivity::class.java)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.licenseExpiredView).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(home).getDrawerLockMode(home.findViewById<View>(R.id.nav_view)))
        // nothing under the cover is reached: a tap on the round New button offers nothing
        val fab = home.findViewById<View>(R.id.dialog_fab)
        // A laid-out button with a width makes the tap land where the button is drawn, so only the
        // cover can stop it.
        assertTrue(fab.width > 0)
        tap(home, fab)
        StartJobs.idle()
        // No dialog and no started screen: the cover took the tap.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(opened().isEmpty())
    }

    @Test
    fun documentsEntryOpensTheWallet() {
        signIn()
        val home = open(HomeActivity::class.java)
        // The documents entry in the drawer menu starts DocumentsActivity, which stays open.
        shadowOf(home).clickMenuItem(R.id.documents)
        assertEquals(listOf(DocumentsActivity::class.java.name), opened())
        assertFalse(open(DocumentsActivity::class.java).isFinishing)
    }
}
