package com.rallavik.messenger

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.api.RestApi
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import com.rallavik.messenger.network.api.responses.LoginResponse
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.xmpp.ConnectionManager
import android.os.Looper
import eu.geekplace.javapinning.JavaPinning
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.robolectric.Shadows.shadowOf

/**
 * Test code only: the state a granted login leaves (LoginPresenter.onLoginFinished) for a test
 * account of the REST replacement (alice, bob, carol). The replacement refuses every licence, so
 * the licence row a granted login would store is written here, with the given level.
 */
object SignedIn {
    val api: RestApi by lazy {
        if (Hosts.override == null) System.setProperty(Hosts.PROPERTY, "127.0.0.1")
        if (!answers(5223) || !answers(Hosts.REST_PORT) || !answers(Hosts.S3_PORT)) ProcessBuilder("hosts/start.sh").inheritIO().start().waitFor()
        Retrofit.Builder().baseUrl(Hosts.restBaseUrl("https://messenger-backend.example/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(RestApi::class.java)
    }

    private fun answers(port: Int) = try { Socket(Hosts.override, port).close(); true } catch (e: Exception) { false }

    /** Logs [name] in at the REST replacement, as a device of its own when [mobileId] is new. */
    fun restLogin(name: String, mobileId: String = UUID.randomUUID().toString()): LoginResponse {
        api.changeSessionStatus(RequestSessionStatus("$name@company.example", false, 1)).execute()
        return api.rallavikMobileLogin(RequestLoginRequest(1, "$name-pass-1", "$name@company.example", mobileId)).execute().body()!!
    }

    /** Signs the app in as [name] with a licence of [level]; [xmpp] also opens the XMPP session. */
    fun asUser(name: String, level: Int = 5, xmpp: Boolean = false): LoginResponse {
        SessionManager.getInstance().account = null // a new process: no account of an earlier test held in memory
        ChatRepository.getInstance().clearCache()
        // nor the contacts an earlier test's database held: the roster sync trusts this list.
        ContactCacheImpl::class.java.declaredFields.filter { it.name == "contacts" || it.name == "loaded" }.forEach { it.isAccessible = true
            if (it.name == "loaded") it.setBoolean(ContactCacheImpl.getInstance(), false) else (it.get(ContactCacheImpl.getInstance()) as MutableList<*>).clear() }
        GeneralPreferences.setMobileUuid(UUID.randomUUID().toString())
        GeneralPreferences.setAgreedTerms()
        val login = restLogin(name, GeneralPreferences.getMobileUuid())
        val jid = login.jids!!.first { it.rallavikModulesId == 1 }.jid!!
        check(ApplicationSingleton.getInstance().unlockDatabases(login.privateKey!!))
        ApplicationSingleton.getInstance().initXmppServices()
        ChatDatabase.getInstance().insertUser(jid, login.privateKey!!)
        ChatManager2.getInstance().clearAll2()
        ChatDatabase.getUserStorage().saveUserKey(jid, login.privateKey!!)
        // saveLicense keeps a licence row that is already there (an earlier test's organization
        // and level), so the row this login leaves is written afresh.
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        listOf("license", "addon").forEach { db.delete(it, null, null) }
        ChatDatabase.getInstance().saveLicense(1, 1, 1, level, 1, true, System.currentTimeMillis() + 30L * 86_400_000)
        ConnectionManager.getInstance().userToken = login.userWebLogin!!.token!!
        if (xmpp) {
            ConnectionManager.getInstance().startSession(name, "$name-pass-1")
            repeat(100) { if (!ConnectionManager.getInstance().isAuthenticated()) Thread.sleep(100) }
            check(ConnectionManager.getInstance().isAuthenticated())
        }
        return login
    }

    /** [user] as a plain Smack client on the project's prosody: the other party of the tests. */
    fun smack(user: String, resource: String? = null): XMPPTCPConnection {
        api // the hosts answer and Hosts.override is set
        val tls = JavaPinning.forPin(Hosts.XMPP_TEST_PIN)
        return XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setSocketFactory(tls.socketFactory)
                .setCustomSSLContext(tls).setXmppDomain("xmpp-service").setHostAddress(InetAddress.getByName(Hosts.override))
                .setPort(5223).apply { if (resource != null) setResource(resource) }.setUsernameAndPassword(user, "$user-pass-1").build())
                .apply { connect(); login() }
    }

    /** Runs the main looper (REST answers arrive on it) until [done] holds, at most [seconds]. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean): Boolean {
        repeat(seconds * 20) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return true; Thread.sleep(50) }
        return false
    }
}
