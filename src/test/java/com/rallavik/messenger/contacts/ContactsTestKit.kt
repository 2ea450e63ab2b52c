package com.rallavik.messenger.contacts

import android.os.Looper
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.responses.LoginResponse
import com.rallavik.messenger.network.api.requests.RequestQrCodeData
import com.rallavik.messenger.xmpp.ConnectionManager
import org.jivesoftware.smack.roster.Roster
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Test code: waits for answers of the hosts, QR tokens of another account, roster clean-up. */
object ContactsTestKit {
    /** Runs the main looper until [done] holds (REST answers and roster pushes arrive on other threads). */
    fun idleUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /**
     * SignedIn.asUser with the app's session account made from this login, as in a new process:
     * the singletons (SessionManager, ConnectionManager, the databases) outlive a test in this JVM,
     * so a stale account, an open XMPP session and a stored licence row are renewed here.
     */
    fun signIn(name: String, level: Int): LoginResponse {
        SessionManager.getInstance().account = null
        val login = SignedIn.asUser(name, level, xmpp = true)
        if (SessionManager.getInstance().account == null) {
            SessionManager.getInstance().login(name, "$name-pass-1", JidRallavik("$name@xmpp-service"), login.userWebLogin!!.token!!)
        }
        // saveLicense keeps a licence row that is already there (an earlier test's organization
        // and level), so the row this login leaves is written afresh.
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        listOf("license", "addon").forEach { db.delete(it, null, null) }
        ChatDatabase.getInstance().saveLicense(1, 1, 1, level, 1, true, System.currentTimeMillis() + 30L * 86_400_000)
        check(idleUntil { SessionManager.getInstance().account?.displayName != null })
        // The stored profile (read by SessionManager's callers) is this account's, as a first login leaves it.
        db.delete("profile", null, null)
        ChatDatabase.getUserStorage().saveProfile(SessionManager.getInstance().account!!)
        return login
    }

    /** A QR token that [name] makes at the REST replacement, sharing the fields of [config]. */
    fun qrTokenOf(name: String, config: Int): String {
        val mobileId = UUID.randomUUID().toString()
        val login = SignedIn.restLogin(name, mobileId)
        return SignedIn.api.newToken(login.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/access/qrToken/",
                RequestQrCodeData(config, "", "$name@xmpp-service")).execute().body()!!.qrToken!!
    }

    /** The signed-in app's roster on prosody. */
    fun roster(): Roster = Roster.getInstanceFor(ConnectionManager.getInstance().connection!!)

    /** Takes [name] off the signed-in account's roster, so a test starts from a stranger. */
    fun forget(name: String) {
        roster().run { getEntry(JidCreate.entityBareFrom("$name@xmpp-service"))?.let { removeEntry(it) } }
    }
}
