/*
 * Keeps one process-wide session that holds the signed-in account and ties it to stored account
 * data, the profile API and the XMPP connection. On creation it subscribes to a stored-account
 * source, adopts that account and fetches the profile when firstName is still null. Login does the
 * same for fresh credentials, saving or updating local records before the fetch. Status, nickname
 * and avatar edits run through ConnectionManager on a background coroutine, and the returned
 * account is written back to user storage. The companion also checks a passcode against a salted
 * SHA-256 hash in preferences, upgrading an unsalted md5Hex hash the first time it matches.
 */
package com.rallavik.messenger.events

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.widget.Toast
import com.rallavik.messenger.R
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.AuthSession
import com.rallavik.messenger.cache.CachedRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.eventbus.UpdateUserInfo
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.LicenseExpirationService
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import app.logging.core.Logger as FileLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jetbrains.anko.doAsync
import java.nio.charset.Charset

class SessionManager private constructor(
    private val sessionSource: ChatEventSource,
    private val authManager: AuthSession,
    private val apiManager: ApiManager
) : ChatEventSource {

    companion object SessionHolder {
        /**
         * Kotlin's default lazy is synchronized, so every accessor below returns the same
         * instance, built on first use from the repository, auth and API singletons.
         */
        private val shared: SessionManager by lazy {
            SessionManager(
                CachedRepository.getInstance(),
                AuthSession.getInstance(),
                ApiManager.getInstance()
            )
        }

        @JvmStatic
        fun getInstance() = shared

        @JvmStatic
        fun instance() = shared

        @JvmStatic
        fun get() = shared

        @JvmStatic
        fun getSession() = shared

        /**
         * The JvmName is needed because the default getter name getInstance() would clash on the
         * JVM with the getInstance() function above; session has the same clash with getSession().
         */
        val instance: SessionManager
            @JvmName("instanceValue") get() = shared

        val session: SessionManager
            @JvmName("sessionValue") get() = shared

        internal fun ignoreFlag(isChecked: Boolean) {
        }

        @JvmStatic
        fun verifyPasscode(passcode: String): Boolean {
            // verify Passcode.
            var passcodeSalt = GeneralPreferences.getPasscodeSalt()
            // Flag 0 is Base64.DEFAULT, matching how the salt is stored. An empty preference gives
            // an empty salt, which selects the legacy branch below.
            var passcodeSaltData =
                if (passcodeSalt.length > 0)
                    Base64.decode(passcodeSalt, 0)
                else
                    ByteArray(0)

            val passcodeHash = GeneralPreferences.getPasscodeHash()
            // With no salt, the stored hash can only be the unsalted md5Hex form. A match migrates
            // it to the salted form and accepts; a mismatch rejects.
            if (passcodeSaltData.isEmpty()) {
                var passcodeMd5 = BackupUtils.md5Hex(passcode)
                if (passcodeHash == passcodeMd5) {
                    //old md5 passcode, create new
                    try {
                        // The buffer is laid out as salt | passcode | salt. For passcode "1234" (4
                        // bytes) it is 36 bytes: salt at 0..15, passcode at 16..19, salt at
                        // 20..35. The salted branch rebuilds this exact layout.
                        passcodeSaltData = ByteArray(16)
                        BackupUtils.secureRandom.nextBytes(passcodeSaltData)
                        var passcodeBytes = passcode.toByteArray(Charset.forName("UTF-8"))
                        var bytes =
                            ByteArray(16 + passcodeBytes.size + passcodeSaltData.size)
                        System.arraycopy(passcodeSaltData, 0, bytes, 0, passcodeSaltData.size)
                        System.arraycopy(
                            passcodeBytes,
                            0,
                            bytes,
                            passcodeSaltData.size,
                            passcodeBytes.size
                        )
                        System.arraycopy(
                            passcodeSaltData,
                            0,
                            bytes,
                            passcodeSaltData.size + passcodeBytes.size,
                            passcodeSaltData.size
                        )
                        var hash = BackupUtils.sha256(bytes, 0, bytes.size)
                        var newPasscodeHash = BackupUtils.encodeBytes(hash)
                        GeneralPreferences.setPasscodeHash(newPasscodeHash)
                        // The new hash is salted: store its salt, or the next check fails
                        GeneralPreferences.setPasscodeSalt(Base64.encodeToString(passcodeSaltData, Base64.DEFAULT))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FileLog.e("" + Unit)
                        // Even when migration fails, the md5 comparison has already matched, so
                        // the passcode is still accepted.
                        return true
                    }
                    return true
                } else {
                    return false
                }
            } else {
                try {
                    // The fixed 16-byte offsets assume the stored salt is at least 16 bytes; a
                    // shorter one makes arraycopy throw, which the catch turns into false.
                    var passcodeBytes = passcode.toByteArray(Charset.forName("UTF-8"))
                    // salt | passcode | salt, hashed with SHA-256
                    var bytes = ByteArray(passcodeBytes.size + 32)
                    System.arraycopy(passcodeSaltData, 0, bytes, 0, 16)
                    System.arraycopy(
                        passcodeBytes,
                        0,
                        bytes,
                        16,
                        passcodeBytes.size
                    )
                    System.arraycopy(
                        passcodeSaltData,
                        0,
                        bytes,
                        passcodeBytes.size + 16,
                        16
                    )
                    var hash = BackupUtils.sha256(bytes, 0, bytes.size)
                    var newPasscodeHash = BackupUtils.encodeBytes(hash)
                    // The check succeeds only when the freshly computed encoding equals the stored
                    // hash string exactly.
                    return passcodeHash == newPasscodeHash
                } catch (e: Exception) {
                    FileLog.e(e)
                }
                return false
            }
        }
    }

    private var currentAccount: AccountInfo? = null

    var account: AccountInfo?
        get() = currentAccount
        set(value) {
            currentAccount = value
        }

    /**
     * The init block reads the stored account through the account setter and requests the profile
     * only for an account whose firstName has not been filled in yet.
     */
    init {
        // Take over the stored account and load its profile if it has not been loaded yet
        sessionSource.subscribe { stored ->
            account = stored
            val current = account
            if (current != null && current.firstName == null) {
                apiManager.getUserProfile(current.userToken, current.jid.bareJidString, object : ApiManager.LoadUserCallback {
                    override fun onUserLoaded(user: UserApiResponse) {
                        applyUserResponse(user)
                    }

                    override fun onDataNotAvailable() {
                    }
                })
            }
        }
    }

    /**
     * Falls back to a fixed label when there is no account or fullName is null.
     */
    val displayName: String
        get() = currentAccount?.fullName ?: "Sample Messenger"

    val cachedUserId: Long
        get() = ChatDatabase.getUserStorage().getLastUpdateExpiration()

    val cachedState: Int
        get() = ChatDatabase.getUserStorage().getAddonLevelId()

    val nickname: String
        get() = currentAccount?.sessionId ?: ""

    val cachedMode: Int
        get() = ChatDatabase.getUserStorage().getOrganizationId()

    /**
     * The JvmName avoids a clash with getHashedJid() below. With no account, the lookup key falls
     * back to an empty string.
     */
    val hashedJid: String?
        @JvmName("hashedJidValue") get() {
            return ChatDatabase.getUserStorage().getTwitterId(currentAccount?.jid?.bareJidString ?: "")
        }

    /** The key stored for the account (user_keys), under the name start-up uses. */
    fun getHashedJid(): String? = hashedJid

    val isAuthenticated: Boolean
        get() = authManager.isAuthenticated()

    val isPasscodeSet: Boolean
        get() = GeneralPreferences.isBiometricsEnabled()

    /**
     * True only when storage returns exactly 1.
     */
    val isCachedFlagSet: Boolean
        get() = ChatDatabase.getUserStorage().getExpirate() == 1

    /**
     * Copies profile fields onto the current account in place and persists it. It does nothing
     * when no account is set, so a response arriving after the account is cleared is dropped. The
     * status field receives response.userId, which changePassword2 later sends to the API.
     */
    private fun applyUserResponse(response: UserApiResponse) {
        currentAccount?.let { account ->
            val mobile = response.mobilePhone
            account.firstName = response.firstName
            account.lastName = response.lastName
            account.status = response.userId
            account.birthdate = response.birthdate
            // Only a non-empty phone is parsed into timestamp; a null or empty one keeps the
            // previous value.
            if (mobile != null && mobile.isNotEmpty()) {
                account.timestamp = mobile.toLong()
            }
            account.displayName = response.email
            ChatDatabase.getUserStorage().updateProfile(account)
        }
    }

    /**
     * The update runs on a GlobalScope coroutine. ConnectionManager returns the updated account,
     * and that result, not the captured one, is what gets persisted. With no account, nothing
     * happens.
     */
    internal fun setStatus(status: String) {
        currentAccount?.let { account ->
            GlobalScope.launch {
                var acc =
                    ConnectionManager.getInstance().updateStatus(account, status)
                ChatDatabase.getUserStorage().updateProfile(acc)
            }
        }
    }

    /**
     * Delivers the in-memory account at once and keeps no subscriber, so later changes are not
     * pushed to callers.
     */
    override fun subscribe(callback: (AccountInfo?) -> Unit) {
        callback(currentAccount)
    }

    fun login(username: String, password: String, jid: JidRallavik, userToken: String) {
        // A session that already has an account ignores further logins.
        if (currentAccount != null) return
        // The stored account decides the path. With none, a new profile is created and saved. With
        // the same login, the account is rebuilt with the new JID and token, and the stored token
        // changes only when the new one is non-empty. With a different login, currentAccount stays
        // unchanged.
        sessionSource.subscribe { account ->
            if (account == null) {
                currentAccount = AccountInfo(jid, username, userToken)
                currentAccount?.let { acc ->
                    ChatDatabase.getUserStorage().saveProfile(acc)
                    ChatDatabase.getChatDatabase().insertUser(username, password)
                }
            } else if (account.login == username) {
                val acc = AccountInfo(jid, username, userToken)
                currentAccount = acc
                ChatDatabase.getChatDatabase().insertUser(username, password)
                if (userToken.length > 0) {
                    ChatDatabase.getUserStorage().updateUserToken(jid, userToken)
                }
            }
            // The profile is requested on every path. After it loads, the avatar refresh and
            // license check run in that order.
            apiManager.getUserProfile(userToken, jid.bareJidString, object : ApiManager.LoadUserCallback {
                override fun onUserLoaded(user: UserApiResponse) {
                    applyUserResponse(user)
                    refreshAvatar()
                    LicenseExpirationService.checkLicense(true)
                }

                override fun onDataNotAvailable() {
                }
            })
        }
    }

    internal fun updateNickname(nickName: String) {
        currentAccount?.let { account ->
            GlobalScope.launch {
                val acc = ConnectionManager.getInstance().updateNickname(account, nickName)
                ChatDatabase.getUserStorage().updateProfile(acc)
            }
        }
    }

    /**
     * With no account, the callback is never invoked.
     */
    internal fun uploadAvatar(bytes: ByteArray, callback: (Boolean) -> Unit) {
        currentAccount?.let { account ->
            GlobalScope.launch {
                val acc = ConnectionManager.getInstance().updateAvatar(account, bytes)
                ChatDatabase.getUserStorage().updateProfile(acc)
                // The callback is posted to the main looper so callers can touch UI from it.
                Handler(Looper.getMainLooper()).post {
                    // updateAvatar takes these bytes as the account's avatar only once the vCard is saved.
                    callback(acc.avatar === bytes)
                }
            }
        }
    }

    internal fun refreshAvatar() {
        // Runs on an Anko background thread because loadVCard blocks on the XMPP connection.
        doAsync {
            var account = this@SessionManager.account
            if (account != null) {
                try {
                    val vCardManager =
                        VCardManager.getInstanceFor(ConnectionManager.getInstance().connection)
                    if (vCardManager != null) {
                        val vCard = vCardManager.loadVCard()
                        // Comparing avatar hashes skips the database write and the UpdateUserInfo
                        // event when the server avatar has not changed.
                        if (vCard != null && vCard.avatar != null && account.avatarHash != vCard.avatarHash) {
                            account.avatar = vCard.avatar
                            ChatDatabase.getUserStorage().updateProfile(account)
                            EventBus.getDefault().post(UpdateUserInfo(account))
                        }
                    }
                } catch (e: SmackException.NoResponseException) {
                    e.printStackTrace()
                    ConnectionManager.getInstance().testConnection(true)
                } catch (e: SmackException.NotConnectedException) {
                    e.printStackTrace()
                    ConnectionManager.getInstance().testConnection(true)
                } catch (e: XMPPException.XMPPErrorException) {

                } catch (e: IllegalArgumentException) {

                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    internal fun changePassword2(oldPassword: String, password: String) {
        // The password change needs the stored account because the API takes its status value, the
        // user id copied in by applyUserResponse.
        sessionSource.subscribe() { account ->
            if (account != null) {
                apiManager.changePassword(
                    account.status, oldPassword, password,
                    object : ApiManager.ChangePasswordCallback {
                        override fun onFailed() {
                            // The toast uses the application context, so it does not depend on a
                            // live activity.
                            var msg = Toast.makeText(
                                ApplicationSingleton.context,
                                R.string.SessionManagerErrorPasswordChangeFailure,
                                Toast.LENGTH_LONG
                            )
                            msg.setGravity(Gravity.CENTER, 0, 0)
                            msg.show()
                        }

                        override fun onSuccessful() {
                            var msg = Toast.makeText(
                                ApplicationSingleton.context,
                                R.string.SessionManagerPasswordChangeSuccessful,
                                Toast.LENGTH_LONG
                            )
                            msg.setGravity(Gravity.CENTER, 0, 0)
                            msg.show()
                            // The new password is handed to authManager.setToken only after the
                            // server reports success.
                            authManager.setToken(password)
                        }
                    }
                )
            }
        }
    }

    /**
     * The passcode flag and isPasscodeSet share the same preference through GeneralPreferences.
     */
    internal fun setPasscodeEnabled(enabled: Boolean) {
        GeneralPreferences.setBiometrics(enabled)
    }
}
