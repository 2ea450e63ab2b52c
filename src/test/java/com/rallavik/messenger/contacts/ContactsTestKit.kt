package com.rallavik.messenger.contacts

import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.responses.LoginResponse
import com.rallavik.messenger.network.api.requests.RequestQrCodeData
import com.rallavik.messenger.xmpp.ConnectionManager
import org.jivesoftware.smack.roster.Roster
import org.jxmpp.jid.impl.JidCreate
import java.util.UUID

/** Test code: waits for answers of the hosts, QR tokens of another account, roster clean-up. */
object ContactsTestKit {
    /**
     * SignedIn.asUser with the app's session account made from this login, as in a new process:
     * the singletons (SessionManager, ConnectionManager, the databases) outlive a test in this JVM,
     * so a stale account and an open XMPP session are renewed here.
     */
    fun signIn(name: String, level: Int): LoginResponse {
        SessionManager.getInstance().account = null
        val login = SignedIn.asUser(name, level, xmpp = true)
        if (SessionManager.getInstance().account == null) {
            SessionManager.getInstance().login(name, "$name-pass-1", JidRallavik("$name@xmpp-service"), login.userWebLogin!!.token!!)
        }
        check(SignedIn.waitFor { SessionManager.getInstance().account?.displayName != null })
        // The stored profile (read by SessionManager's callers) is this account's, as a first login leaves it.
        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword()).delete("profile", null, null)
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
