/*
 * Keeps one XMPP-over-TCP connection for the app and drives its login, presence and health checks.
 * A companion-held singleton builds a pinned TLS configuration, creates an XMPPTCPConnection and
 * launches a connection task on the IO dispatcher; Smack then reports back through
 * connectionListener. startSession queues the login on connectionExecutor, and login stores the
 * credentials and builds the connection. Once authenticated, the listener either starts a backup
 * lookup or calls resumeAuthentication, which wires up session, ping, roster, clock, messages,
 * presence and group chat in a fixed order. The integer connectionStatus is shared state, written
 * by the listeners, by ping failure and by a watchdog coroutine, and read by
 * testConnectionWithCallback to decide whether a new test may start.
 */
package com.rallavik.messenger.xmpp

import android.os.Process
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.BuildConfig
import com.rallavik.messenger.cache.settings.Config
import com.rallavik.messenger.login.events.LoginEvent
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.requests.RequestFindActiveRooms
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.util.encoding.photoHash
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.PhotoUpdateExtension
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.orhanobut.logger.Logger
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import javax.net.ssl.SSLContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.sasl.core.SCRAMSHA1Mechanism
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.nick.packet.Nick
import org.jivesoftware.smackx.ping.PingFailedListener
import org.jivesoftware.smackx.ping.PingManager
import org.jivesoftware.smackx.time.EntityTimeManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.vcardtemp.packet.VCard
import org.jxmpp.stringprep.XmppStringprepException
import org.jxmpp.jid.impl.JidCreate
import eu.geekplace.javapinning.JavaPinning

class ConnectionManager private constructor() : LifecycleObserver {
    /**
     * Stays null if JavaPinning.forPin throws; buildConnectionConfiguration then uses a default
     * TLS context for the socket factory.
     */
    private var sslContext: SSLContext? = null
    private var xmppConnection: XMPPTCPConnection? = null
    private var pingManager: PingManager? = null
    /**
     * Time of the last test that passed every early check; testConnectionWithCallback and
     * getThresholdRemaining measure the 10 second window from it.
     */
    private var lastTestTime = 0L
    private val connectionListener: ConnectionListener
    private val pingFailedListener: PingFailedListener
    // 1 = authenticated, -1 = closed, 0 = no configuration, 2 and above = starting or connecting
    internal var connectionStatus = 0
    private var reconnecting = false
    private var authenticating = false
    /**
     * startSession calls clear and then post a single login runnable on this queue.
     */
    private val connectionExecutor = TaskQueue("connection-manager")

    /**
     * Credentials kept for the session; written by login and by startSession's runnable, then
     * handed to SessionManager.login in resumeAuthentication together with userToken.
     */
    internal var password: String = ""
    internal var username: String = ""
    internal var userToken: String = ""

    val connection: XMPPTCPConnection?
        get() = xmppConnection

    /**
     * Result values passed to the callback of testConnectionWithCallback; the first early check
     * that matches picks the value, so the order of those checks decides what a caller sees.
     */
    enum class ConnectionStatus {
        NOT_AUTHENTICATED,
        IS_STARTING_OR_CONNECTING,
        CONNECTED,
        NOT_CONNECTED,
        NOT_CONNECTED_AND_RECONNECTING,
        IN_THRESHOLD,
        NO_NETWORK_AVAILABLE
    }

    /**
     * Plain list with no removal; addListener appends, so a callback added twice is notified twice
     * by the listener events and by resumeAuthentication.
     */
    private val listeners = ArrayList<XmppConnectionCallback>()

    init {
        // Global Smack reply timeout of 30000 ms, so blocking calls such as saveVCard or the
        // entity time request can wait up to 30 s before NoResponseException.
        SmackConfiguration.setDefaultReplyTimeout(30000)
        // Providers are registered before any connection exists, so incoming custom extensions can
        // be parsed from the first stanza.
        ExtensionProviders.register()
        try {
            //certificate pin to verify connection (the test host's pin when the Hosts setting is given)
            sslContext = JavaPinning.forPin(if (Hosts.override != null) Hosts.XMPP_TEST_PIN else "SHA256:0ac9e1c5e875becb8c3d99953daabdcee7e365bb4203658372344ea3764c2666")
            if (BuildConfig.BUILD_TYPE == "debug") {
                SmackConfiguration.DEBUG = BuildConfig.DEBUG
            }
            // Stream management and resumption are turned on as defaults here and again on each
            // connection in loginWithCredentials.
            XMPPTCPConnection.setUseStreamManagementDefault(true)
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(true)
            val scramSHA1Mechanism = SCRAMSHA1Mechanism()
            // SCRAM-SHA-1 is removed from Smack's blacklist and registered so SASL can choose it
            // during authentication.
            SASLAuthentication.unBlacklistSASLMechanism("SCRAM-SHA-1")
            SASLAuthentication.registerSASLMechanism(scramSHA1Mechanism)

        } catch (e: KeyManagementException) {
            e.printStackTrace()
            // Rethrowing makes construction of INSTANCE fail, which in turn fails the companion's
            // initialisation; the two later catches only print and leave sslContext as it stands.
            throw IllegalStateException(e)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw IllegalStateException(e)
        } catch (e: XmppStringprepException) {
            e.printStackTrace()
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        // One listener instance is attached to every connection that loginWithCredentials creates.
        connectionListener = object : ConnectionListener {
            fun reconnectionSuccessful() {

            }

            // The connection passed in replaces xmppConnection and status becomes 1; when backup
            // restore is allowed, resumeAuthentication is not called from here.
            override fun authenticated(
                    connection: XMPPConnection,
                    resumed: Boolean
            ) {
                xmppConnection = connection as XMPPTCPConnection
                Logger.i("authenticated;is Using Compression : ${xmppConnection!!.isUsingCompression}; is connected : ${xmppConnection?.isConnected}; login authenticated : ${xmppConnection?.isAuthenticated}; stream Was Resumed${xmppConnection?.streamWasResumed()}")
                connectionStatus = 1
                reconnecting = false
                authenticating = false
                if (GeneralPreferences.isRestoreBackupAllowed()) {
                    GlobalScope.launch {BackupUtils.findBackup("${INSTANCE.username}@xmpp-service")}
                } else {
                    resumeAuthentication()
                }
            }

            // A normal close and connectionClosedOnError below have the same effect: status -1 and
            // onConnectionClosed on every registered callback.
            override fun connectionClosed() {
                reconnecting = false
                connectionStatus = -1
                Logger.i("connection closed")
                for (callback in listeners) {
                    callback.onConnectionClosed()
                }
            }

            fun reconnectingIn(seconds: Int) {
            }

            override fun connected(connection: XMPPConnection) {
                Logger.i("connected")
            }

            fun reconnectionFailed(e: Exception?) {

            }

            override fun connectionClosedOnError(e: Exception) {
                reconnecting = false
                connectionStatus = -1
                Logger.i("connection closed on error: $e")
                for (callback in listeners) {
                    callback.onConnectionClosed()
                }
            }

        }
        // A failed ping only marks the status -1; because -1 is below 2, the next testConnection
        // is not blocked by the starting-or-connecting check.
        pingFailedListener = object : PingFailedListener {
            override fun pingFailed() {
                connectionStatus = -1
            }

        }

    }

    /**
     * Throws IllegalStateException when no connection has been built yet; the null check is
     * repeated inside the class lock, and no task is launched while status is 3 or the connection
     * is already connected or authenticated.
     */
    internal fun connect() {
        Logger.i("connect function")
        if (xmppConnection != null) {
            synchronized(ConnectionManager::class.java) {
                val conn = xmppConnection
                if (conn != null) {
                    // Example: a freshly built connection with status 0 passes and a
                    // ConnectionTask is launched; the same connection with status 3 launches
                    // nothing.
                    if (!conn.isConnected && !conn.isAuthenticated && connectionStatus != 3) {
                        Logger.i( "login in...")
                        GlobalScope.launch(Dispatchers.IO, CoroutineStart.DEFAULT, ConnectionTask(conn, null, INSTANCE))
                    }
                }
            }
        }else{
            Logger.i( "xmppConnection is null")
            throw IllegalStateException()
        }
    }

    /**
     * Sends an available presence in away mode with the account phone as its status text; returns
     * false when there is no session account or the connection reports NotConnectedException.
     */
    private fun sendAwayPresence(): Boolean {
        val sessionAccount = SessionManager.getInstance().account
        if (sessionAccount == null) {
            return false
        } else {
            val presence = Presence(Presence.Type.available)
            presence.status = sessionAccount.phone
            presence.mode = Presence.Mode.away
            try {
                xmppConnection?.sendStanza(presence)
                return true
            } catch (e: SmackException.NotConnectedException) {
                return false
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return true
        }
    }

    /**
     * Builds the full presence (nick from sessionId, phone status, avatar hash) so no field is
     * lost on the server; a NotConnectedException starts a background connection test, which
     * throttles itself.
     */
    private fun sendPresence() {
        val sessionAccount = SessionManager.getInstance().account
        if (sessionAccount != null) {
            val conn = xmppConnection
            if (conn != null) {
                val presence = Presence(Presence.Type.available)
                presence.addExtension(Nick(sessionAccount.sessionId))
                presence.status = sessionAccount.phone
                presence.addExtension(PhotoUpdateExtension()
                        .apply {
                            hash = sessionAccount.avatarHash
                        })
                try {
                    conn.sendStanza(presence)
                } catch (e: SmackException.NotConnectedException) {
                    Logger.i("send presence failed")
                    testConnection(true)
                } catch (e: InterruptedException) {
                    // ignored
                } catch (e: NoSuchAlgorithmException) {
                    Logger.e(e.toString())
                } catch (e: UnsupportedEncodingException) {
                    Logger.e(e.toString())
                }

            }
        }
    }

    /**
     * Sends the same full presence as sendPresence, but only over an authenticated connection, and
     * returns whether sendStanza completed without an exception.
     */
    private fun sendOnlinePresence(): Boolean {
        var presenceSent = false
        val conn = xmppConnection
        if (conn != null && conn.isAuthenticated) {
            val presence = Presence(Presence.Type.available)
            val account = SessionManager.getInstance().account
            if (account != null) {
                presence.addExtension(Nick(account.sessionId))
                presence.status = account.phone
                presence.addExtension(PhotoUpdateExtension()
                        .apply {
                            hash = account.avatarHash
                        })
                try {
                    xmppConnection?.sendStanza(presence)
                    presenceSent = true
                } catch (e: SmackException.NotConnectedException) {
                    Logger.i("sent presence failed")
                } catch (e: InterruptedException) {
                    // ignored
                } catch (e: NoSuchAlgorithmException) {
                    Logger.e(e.toString())
                } catch (e: UnsupportedEncodingException) {
                    Logger.e(e.toString())
                }

            }
        }
        return presenceSent
    }

    /**
     * Tied to the lifecycle this observer is registered with: stopping marks the user away.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        sendAwayPresence()
    }

    /**
     * Starting resends the full presence and asks the API for rooms active in the last 48 hours,
     * all inside a GlobalScope coroutine.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        GlobalScope.launch {
            sendPresence()
            // Seconds, not milliseconds; the window start is 48 * 60 * 60 = 172800 s earlier, e.g.
            // 1700000000 gives 1699827200.
            val lastTimestamp = (ChatUtils.getCurrentTimeMillis() / 1000).toInt()
            val userTimeZone = Calendar.getInstance().getTimeZone()
            val account = SessionManager.getInstance().account
            var request: RequestFindActiveRooms? = null

            // The request is built only when the session account has a JID; otherwise no API call
            // is made.
            account?.jid?.bareJidString?.let {
                request = RequestFindActiveRooms(it,
                        lastTimestamp - 48 * 60 * 60, userTimeZone.getID())
            }
            if (request != null) {
                ApiManager.instance.findActiveRooms(request!!, ActiveRoomsCallback())
            }
        }
    }

    /**
     * The JvmName keeps this getter's JVM name apart from the explicit getThresholdRemaining
     * method.
     */
    val thresholdRemaining: Long
        @JvmName("thresholdRemainingValue") get() = getThresholdRemaining()

    /**
     * Computes 10000 - elapsed + 5000 ms, e.g. elapsed 8000 gives 7000; results outside 0..10000
     * are replaced by 10000, so elapsed 3000 (12000) and elapsed 16000 (-1000) both give 10000.
     */
    fun getThresholdRemaining(): Long {
        val remaining = HELPER_THRESHOLD - (System.currentTimeMillis() - INSTANCE.lastTestTime) + 5 * 1000
        return if (remaining < 0 || remaining > HELPER_THRESHOLD) {
            HELPER_THRESHOLD.toLong()
        } else {
            remaining
        }
    }

    /**
     * Gets the JID of the user for the current connection
     */
    fun getUserJid(): String {
        // With no connection or no user the safe calls yield null, and toString turns that into
        // the text "null".
        return xmppConnection?.user?.localpart.toString()
    }

    /**
     * Completes user authentication once the connection is authenticated
     */
    fun resumeAuthentication() {
        Logger.i("resume authentication")
        // Called before the connection check, so it runs even when resumeAuthentication then
        // returns early.
        ApiManager.instance.unrollFromPolice()
        // Without a connection the method returns here, and no callbacks, ping, roster or presence
        // are set up.
        val connection = xmppConnection ?: return
        // The bare JID of the authenticated user is wrapped in JidRallavik and stored with the
        // kept credentials and token.
        SessionManager.getInstance().login(username, password, JidRallavik(connection.user.asEntityBareJid()), userToken)

        for (callback in listeners) {
            callback.onConnected(connection)
        }

        // Ping and roster are set up before the clock and message steps that follow.
        configurePing(connection)
        XmppRosterManager.getInstance().onConnected(connection)
        try {
            // The server's entity time becomes the base of SyncedClock before any message is
            // handled, so the messages of this session are dated on the clock that the chat screen
            // reads. Only NoResponseException is handled; any other failure of this request
            // reaches the caller.
            SyncedClock.getInstance().setBaseTime(
                    EntityTimeManager.getInstanceFor(xmppConnection!!)
                            .getTime(JidCreate.from("xmpp-service"))
                            .getTime().time)
        } catch (e: SmackException.NoResponseException) {
            // On no response the clock base is left unchanged, a background connection test
            // starts, and the remaining steps still run.
            testConnection(true)
        }
        // Chat messages are listened to before the presence, which makes the server deliver its offline store.
        MessageManager.getInstance().onConnectionReady(connection)
        sendPresence()
        // Group chats and the LoginEvent on the default EventBus come after the presence, once the
        // whole session is set up.
        GroupChatManager.getInstance().onConnected()
        EventBus.getDefault().post(LoginEvent(connection))
    }

    /**
     * Lowers the priority of whichever thread runs it, normally the connectionExecutor thread; an
     * already authenticated connection only sets status 1 and nothing new is built.
     */
    private fun loginWithCredentials(username: String, password: String) {
        Logger.i("loginInternal")

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        if (xmppConnection != null && xmppConnection!!.isAuthenticated) {
            Logger.i("xmppConnection authenticated:${xmppConnection?.isAuthenticated}")
            connectionStatus = 1
            return
        } else {
            Logger.i("login")
            // Returns null when the host name cannot be resolved; status then falls back to 0.
            val latestConnectionConfiguration = buildConnectionConfiguration(username, password)
            if (latestConnectionConfiguration != null) {
                Logger.i("loginInternal:has latestConnectionConfiguration")
                // The new connection replaces the reference and gets the shared listener before
                // connect, so its events reach connectionListener.
                xmppConnection = XMPPTCPConnection(latestConnectionConfiguration).apply {
                    addConnectionListener(connectionListener)
                    setUseStreamManagement(true)
                    setUseStreamManagementResumption(true)
                }
                // The new connection is not yet connected, so connect launches a ConnectionTask
                // unless status is 3.
                connect()
            } else {
                Logger.i("loginInternal:latestConnectionConfiguration:null")
                connectionStatus = 0
            }
        }
    }

    /**
     * Rebuilds the full presence with the new status text; sessionAccount.phone changes only if
     * sendStanza returns without an exception.
     */
    suspend fun updateStatus(sessionAccount: AccountInfo, status: String?): AccountInfo {
        val presence = Presence(Presence.Type.available)
        presence.addExtension(Nick(sessionAccount.sessionId))
        presence.status = status
        presence.addExtension(PhotoUpdateExtension()
                .apply {
                    hash = sessionAccount.avatarHash
                })
        try {
            xmppConnection?.sendStanza(presence)
            sessionAccount.phone = status
        } catch (e: SmackException.NotConnectedException) {
            Logger.i("sent presence failed")
            INSTANCE.testConnection(true)
        } catch (e: InterruptedException) {
            // ignored
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(e.toString())
        } catch (e: UnsupportedEncodingException) {
            Logger.e(e.toString())
        }

        return sessionAccount
    }

    /**
     * Unlike loginWithCredentials, this does not attach connectionListener to the connection it
     * stores.
     */
    fun setConnection(connection: XMPPTCPConnection) {
        this.xmppConnection = connection
    }

    fun addListener(callback: XmppConnectionCallback) {
        listeners.add(callback)
    }

    /**
     * Exceptions from Smack reach the caller; with no connection nothing is sent.
     */
    fun sendStanza(stanza: Stanza) {
        xmppConnection?.sendStanza(stanza)
    }

    /**
     * The runnable reads the connection when it runs, not when it is posted, and logs in only when
     * the connection is missing or not both authenticated and at status 1.
     */
    fun startSession(user: String, password: String) {
        synchronized(ConnectionManager::class.java) {
            Logger.i("startSession; connection manager status $connectionStatus")
            connectionExecutor.clear()
            connectionExecutor.post(object : Runnable {
                override fun run() {
                    val isAuthenticated: Boolean
                    val connection = connection
                    if ((connection?.isAuthenticated) == true && connectionStatus == 1) {
                        isAuthenticated = true
                    } else {
                        isAuthenticated = false
                    }

                    if (connection == null || !isAuthenticated) {
                        INSTANCE.username = user
                        INSTANCE.password = password
                        // Config.isLoginAllowed gates the login; the credentials are stored either
                        // way, and the current userToken field is reused.
                        if (Config.isLoginAllowed()) {
                            INSTANCE.login(user, password, userToken)
                        }
                    }
                }
            })
        }
    }

    /**
     * Stores all three values before building the connection, so the listener and
     * resumeAuthentication see them.
     */
    fun login(username: String, password: String, userToken: String) {
        this.username = username
        this.password = password
        this.userToken = userToken
        loginWithCredentials(INSTANCE.username, password)
    }

    /**
     * Resolves the host first; an UnknownHostException makes the whole method return null.
     */
    private fun buildConnectionConfiguration(username: String, password: String): XMPPTCPConnectionConfiguration? {
        val sc = sslContext ?: SSLContext.getInstance("TLS").apply { init(null, null, null) }

        val address = try {
            InetAddress.getByName(Hosts.override ?: "xmpp.messenger.example")
        } catch (e: java.net.UnknownHostException) {
            return null
        }

        // Presence on login is off, so the first presence is sent by resumeAuthentication after
        // the message listener is in place; the pinned context and custom hostname verifier check
        // the TLS peer on fixed port 5223.
        return XMPPTCPConnectionConfiguration.builder()
                .setSocketFactory(sc.socketFactory)
                .setCustomSSLContext(sslContext)
                .setXmppDomain("xmpp-service")
                .setHostAddress(address)
                .setPort(5223)
                .setResource("MessengerClient")
                .setSendPresence(false)
                .setHostnameVerifier(HostnameVerifierImpl.INSTANCE)
                .setCompressionEnabled(true)
                .setUsernameAndPassword(username, password)
                .build()

    }

    //region update nickname
    suspend fun updateNickname(sessionAccount: AccountInfo, nickname: String): AccountInfo {
        val presence = Presence(Presence.Type.available)
        presence.addExtension(Nick(nickname))
        presence.status = sessionAccount.phone
        presence.addExtension(PhotoUpdateExtension()
                .apply {
                    hash = sessionAccount.avatarHash
                })
        try {
            xmppConnection?.sendStanza(presence)
            sessionAccount.sessionId = nickname
        } catch (e: SmackException.NotConnectedException) {
            Logger.i("sent presence failed")
            INSTANCE.testConnection(true)
        } catch (e: InterruptedException) {
            // ignored
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(e.toString())
        } catch (e: UnsupportedEncodingException) {
            Logger.e(e.toString())
        }

        return sessionAccount
    }

    //endregion

    //region update avatar
    suspend fun updateAvatar(sessionAccount: AccountInfo, photo: ByteArray): AccountInfo {
        val presence = Presence(Presence.Type.available)
        presence.status = sessionAccount.phone
        presence.addExtension(Nick(sessionAccount.sessionId))
        presence.addExtension(PhotoUpdateExtension()
                .apply {
                    hash = photo.photoHash()
                })
        try {
            val vCardManager = VCardManager.getInstanceFor(xmppConnection)
            val vCard = VCard()
            vCard.setAvatar(photo)
            vCardManager.saveVCard(vCard)
            sessionAccount.avatar = photo
            xmppConnection?.sendStanza(presence)
        } catch (e: SmackException.NotConnectedException) {
            Logger.i("sent presence failed")
            INSTANCE.testConnection(true)
        } catch (e: SmackException.NoResponseException) {
            Logger.i("sent presence failed")
            INSTANCE.testConnection(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } finally {
            Logger.i("sent presence successfully")
        }

        return sessionAccount
    }
    //endregion

    /**
     * Method to get the idle time of current account
     * @return Duration of account being last used
     */
    fun getIdleTime(): Long {
        return LastActivityManager.getInstanceFor(xmppConnection).getLastActivity(xmppConnection?.user?.asBareJid()).getIdleTime()
    }

    fun testConnection(backgroundLogin: Boolean) {
        testConnectionWithCallback(backgroundLogin, null)
    }

    /**
     * Method to start connection testing
     * @param backgroundLogin background login flag
     * @param callback receives the result of the test
     */
    fun testConnectionWithCallback(backgroundLogin: Boolean, callback: ((ConnectionStatus) -> Unit)?) {
        // The holder is passed to ConnectionTestTask so the result can be filled after the check
        // has been launched.
        val result = Ref.ObjectRef<ConnectionStatus>()
        Logger.i("Testing connection --- status=$connectionStatus--- is authenticated = ${xmppConnection?.isAuthenticated}")

        // test for the network before anything else
        if (!ChatUtils.isNetworkConnected()) {
            Logger.i("Testing connection failed; No network available")
            result.element = ConnectionStatus.NO_NETWORK_AVAILABLE
            callback?.invoke(result.element)
            return
        }

        // Example: a test that passed at time t makes another call at t + 4000 ms return
        // IN_THRESHOLD.
        if (System.currentTimeMillis() - INSTANCE.lastTestTime <= HELPER_THRESHOLD) {
            Logger.i("Testing connection hits threshold from previous test")
            result.element = ConnectionStatus.IN_THRESHOLD
            callback?.invoke(result.element)
            return
        }

        if (connectionStatus >= 2) {
            result.element = ConnectionStatus.IS_STARTING_OR_CONNECTING
            Logger.i("Testing connection; connection already starting or connecting")
            // Watchdog: after 30 s a status still equal to exactly 2 is reset to -1; status 3 and
            // above is left alone.
            GlobalScope.launch {
                delay(30000L)
                if (connectionStatus == 2) {
                    connectionStatus = -1
                    Logger.i("Testing connection. connection error; connection failed to start. ")
                }
            }
            callback?.invoke(result.element)
            return
        }

        // test for user
        if (!SessionManager.getInstance().isAuthenticated) {
            Logger.i("Testing connection. Failed to connect. No user authenticated")
            result.element = ConnectionStatus.NOT_AUTHENTICATED
            callback?.invoke(result.element)
            return
        }

        // Recorded only after all early checks pass, so failed checks do not start the throttle
        // window.
        INSTANCE.lastTestTime = ChatUtils.getCurrentTimeMillis()
        synchronized(ConnectionManager::class.java) {
            GlobalScope.launch(Dispatchers.IO, CoroutineStart.DEFAULT, ConnectionTestTask(null, this, backgroundLogin, result, callback))
        }
    }

    /**
     * The PingManager belongs to the given connection; every 15 s ping runs, and a failure reaches
     * pingFailedListener.
     */
    private fun configurePing(connection: XMPPConnection) {
        pingManager = PingManager.getInstanceFor(connection)
        pingManager?.registerPingFailedListener(pingFailedListener)
        pingManager?.pingInterval = 15
    }

    /**
     * Does nothing unless the connection is authenticated; the away presence goes out before the
     * disconnect.
     */
    fun disconnect() {
        if (isAuthenticated()) {
            sendAwayPresence()
            xmppConnection?.disconnect()
        }
    }

    /**
     * Returns -1 on any failure, and each failure also starts a background connection test.
     */
    fun getLastActivityOfUser(jidAsString: String): Long {
        var idleTime = -1L
        try {
            idleTime = LastActivityManager.getInstanceFor(xmppConnection).getLastActivity(JidCreate.entityBareFrom(jidAsString)).getIdleTime()
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
            INSTANCE.testConnection(true)
            Logger.i("getLastActivityOfUser: SmackException${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            INSTANCE.testConnection(true)
            Logger.i("getLastActivityOfUser: Exception${e.message}")
        }
        return idleTime
    }

    fun isAuthenticated(): Boolean {
        return (xmppConnection!=null && xmppConnection!!.isAuthenticated)
    }

    /**
     * The singleton is built eagerly with the private constructor, so init's Smack setup runs the
     * first time the companion is touched.
     */
    companion object {
        /**
         * Throttle window in milliseconds shared by testConnectionWithCallback and
         * getThresholdRemaining.
         */
        private const val HELPER_THRESHOLD = 10000L

        private val INSTANCE = ConnectionManager()

        fun getInstance(): ConnectionManager {
            return INSTANCE
        }

        /**
         * Property form of getInstance; the JvmName keeps its JVM getter apart from getInstance.
         */
        val instance: ConnectionManager
            @JvmName("instanceValue") get() = INSTANCE
    }
}
