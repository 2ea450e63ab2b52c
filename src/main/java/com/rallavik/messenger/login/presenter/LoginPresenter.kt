/*
 * Drives the login screen: login2 remembers the form and calls ApiManager.login. For a licensed
 * response with every required field, it unlocks the local databases with the returned private
 * key, starts XMPP services, stores the user and license, and opens the XMPP session on a
 * background thread; failures and missing data go to the attached view. EventBus events about
 * connection errors, authorization, disabled accounts, finished logins and backup restore are
 * relayed to the same view, so start() must run before they are posted and stop() ends delivery.
 * refreshSession replays the last form after the server changes the session status.
 */
package com.rallavik.messenger.login.presenter

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.rallavik.messenger.BuildConfig
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.login.model.LoginForm
import com.rallavik.messenger.settings.view.SettingsPresenter
import com.rallavik.messenger.settings.view.SettingsView
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.eventbus.NetworkDisconnected
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.login.events.AccountDisabledEvent
import com.rallavik.messenger.login.events.ConnectionErrorEvent
import com.rallavik.messenger.login.events.LoginEvent
import com.rallavik.messenger.login.events.NotAuthorizedEvent
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.LoginResponse
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.event.RestoreStatusEvent
import com.rallavik.messenger.xmpp.ConnectionManager
import java.text.DecimalFormat
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jivesoftware.smack.XMPPException

class LoginPresenter : SettingsView {

    /**
     * Set by login2 and read by refreshSession; while it is null, refreshSession does nothing.
     */
    private var loginForm: LoginForm? = null
    /**
     * Every use goes through ?., so results that arrive with no view attached are dropped.
     */
    private var view: SettingsPresenter? = null

    private fun matchesEmailPattern(email: String): Boolean {
        val expression = "^([a-zA-Z0-9_\\-.]+)@([a-zA-Z0-9_\\-.]+)\\.([a-zA-Z]{2,5})$"
        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    override fun start() {
        // The check lets start() be called repeatedly, since EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun setView(view: SettingsPresenter) {
        this.view = view
    }

    override fun release() {
    }

    override fun stop() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Subscribers with ThreadMode.MAIN run on the Android main thread, which lets them call the
     * view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServerFailure(onServerFailure: NetworkDisconnected) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(XMPPException.XMPPErrorException::class)
    fun restoreBackupStatusEvent(restoreBackupStatus: RestoreStatusEvent) {
        when (restoreBackupStatus.restoreStatus) {
            RestoreStatusEvent.RestoreStatus.RESTORE_ALLOWED -> {
                // formatFileSize throws for a size of zero or below.
                val size = formatFileSize(restoreBackupStatus.backupSize.toLong())
                view?.updateProfile(restoreBackupStatus.backupOwner, restoreBackupStatus.backupDate, size)
            }
            // Skipped, refused and failed restores clear the restore flag and resume
            // authentication exactly as a completed one does; an in-progress status changes
            // nothing.
            RestoreStatusEvent.RestoreStatus.RESTORE_SKIPPED,
            RestoreStatusEvent.RestoreStatus.RESTORE_NOT_ALLOWED,
            RestoreStatusEvent.RestoreStatus.RESTORE_FAILED -> {
                GeneralPreferences.setRestoreBackupAllowed(false)
                ConnectionManager.getInstance().resumeAuthentication()
            }
            RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS -> {
            }
            RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED -> {
                GeneralPreferences.setRestoreBackupAllowed(false)
                ConnectionManager.getInstance().resumeAuthentication()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(connectionErrorEvent: ConnectionErrorEvent) {
        view?.selectBackup(connectionErrorEvent.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notAuthorizedEvent(notAuthorized: NotAuthorizedEvent) {
        view?.resetSettings()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun accountDisabledEvent(accountDisabled: AccountDisabledEvent) {
        view?.cancelRestore()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthenticatedLogin(loginEvent: LoginEvent) {
        view?.dismiss()
    }

    override fun isValidUsername(username: String): Boolean {
        // The full flavor needs an email-shaped name; other flavors take any name longer than four
        // characters, so alice passes and bob1 does not.
        return if (BuildConfig.FLAVOR == "full") {
            matchesEmailPattern(username)
        } else {
            username.length > 4
        }
    }

    override fun isValidPassword(password: String): Boolean {
        // Eight characters or more; the content itself is not checked.
        return password.length >= 8
    }

    private fun formatFileSize(fileSize: Long): String {
        val kiloByte = 1024L
        val megaByte = kiloByte * 1024L
        val gigaByte = megaByte * 1024L
        val teraByte = gigaByte * 1024L

        val transformedFileSize: String

        // The when tests from the largest unit down, so the first unit not above the size wins:
        // 1,572,864 bytes is below a gigabyte but at least 1,048,576, giving 1.5 MB.
        transformedFileSize = if (fileSize > 0L) {
            when {
                fileSize >= teraByte -> formatWithUnit(fileSize, teraByte, "TB")
                fileSize >= gigaByte -> formatWithUnit(fileSize, gigaByte, "GB")
                fileSize >= megaByte -> formatWithUnit(fileSize, megaByte, "MB")
                fileSize >= kiloByte -> formatWithUnit(fileSize, kiloByte, "KB")
                else -> formatWithUnit(fileSize, 1, "B")
            }
        } else {
            // Zero and negative sizes are rejected rather than shown as 0 B.
            throw IllegalArgumentException("Invalid file size: $fileSize")
        }

        return transformedFileSize
    }

    private fun formatWithUnit(fileSize: Long, divisor: Long, unit: String): String {
        var transformedFileSize = fileSize.toDouble()
        if (divisor > 1) transformedFileSize /= divisor.toDouble()
        // The pattern #,##0.# keeps at most one decimal and groups thousands, so 2,000,000 bytes
        // divided by a megabyte becomes 1.9 MB and 500 bytes stays 500 B.
        return DecimalFormat("#,##0.#").format(transformedFileSize).toString() + " " + unit
    }

    override fun refreshSession() {
        // Copied to a local so the null check holds for the call below.
        val loginForm = this.loginForm
        if (loginForm != null) {
            ApiManager.getInstance().changeSessionStatus(loginForm.username, object : ApiManager.SessionStatusCallback {
                override fun onSessionStatusChanged() {
                    // Reads the field again at callback time, so a form stored by a later login2
                    // call is the one replayed.
                    this@LoginPresenter.loginForm?.let { login2(it) }
                }

                override fun onFailed() {
                    view?.startRestore()
                }
            })
        }
    }

    override fun login2(loginForm: LoginForm) {
        // Stored before the request so refreshSession can replay these credentials whatever the
        // outcome.
        this.loginForm = loginForm
        ApiManager.getInstance().login(loginForm.username, loginForm.password, object : ApiManager.LoginCallback {

            override fun onPreviousActiveSession() {
                view?.startRestore()
                view?.loadSettings()
            }

            override fun onLoginFailed() {
                Log.d("login", "failed")
                view?.startRestore()
                view?.setAutoBackup(false)
            }

            override fun onLoginFailedWithMessage(message: String) {
                view?.startRestore()
                view?.setAutoBackup(false)
                view?.selectBackup(message)
            }

            override fun onLoginFinished(loginResponse: LoginResponse) {
                // A response without a license ends on onRestoreCompleted without touching the
                // databases.
                if (loginResponse.license != null) {

                    val token = loginResponse.userWebLogin?.token
                    // Uses the first jid whose rallavikModulesId is 1.
                    val userJid = loginResponse.jids?.firstOrNull { it.rallavikModulesId == 1 }?.jid
                    val privateKey = loginResponse.privateKey

                    val licenseId = loginResponse.license?.licenseId
                    val organizationId = loginResponse.license?.organizationId
                    val active = loginResponse.license?.active ?: false
                    // The addon id, level and expiration date all come from the first addon only.
                    val addonId = loginResponse.license?.addons?.get(0)?.addonId
                    val roleId = loginResponse.roleId
                    val addonLevelExternalId = loginResponse.license?.addons?.get(0)?.addonLevel?.externalId
                    val licenseExpirationDate = loginResponse.license?.addons?.get(0)?.expirationDate


                    // If any one of these nine values is null, nothing is stored and the view gets
                    // saveSettings.
                    if (userJid != null && privateKey != null && licenseId != null && addonId != null && addonLevelExternalId != null && organizationId != null && roleId != null && token != null && licenseExpirationDate != null) {
                        // The private key must unlock the databases before XMPP services start or
                        // any user or license row is written.
                        val dbUnlocked = ApplicationSingleton.getInstance().unlockDatabases(privateKey)

                        if (dbUnlocked) {
                            ApplicationSingleton.getInstance().initXmppServices()

                            ChatDatabase.getInstance().insertUser(userJid, privateKey)
                            ChatDatabase.getUserStorage().saveUserKey(userJid, privateKey)
                            ChatDatabase.getInstance().saveLicense(licenseId, organizationId, addonId, addonLevelExternalId, roleId, active, licenseExpirationDate)

                            GeneralPreferences.setRestoreBackupAllowed(true)   // a fresh login looks for its backup first
                            // doAsync moves the session start off the main thread, and the token
                            // is set first so startSession runs with it. substringBefore turns
                            // alice@host into alice and leaves a jid without @ whole.
                            doAsync {
                                ConnectionManager.getInstance().userToken = token
                                ConnectionManager.getInstance().startSession(userJid.substringBefore("@"), loginForm.password)
                            }

                            // Every login reuses the one shared listener instance.
                            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(InstanceIdSuccessListener.instance)
                        } else {
                            view?.startRestore()
                            view?.refresh()
                        }
                    } else {
                        view?.startRestore()
                        view?.saveSettings()
                    }
                } else {
                    view?.startRestore()
                    view?.onRestoreCompleted()
                }
            }
        })
    }

    companion object {

        class InstanceIdSuccessListener : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                val preferencesFirebaseToken = GeneralPreferences.getFirebaseToken()

                // The device is registered only when the new token differs from the stored one.
                if (preferencesFirebaseToken != instanceIdResult.token) {
                    // With no signed-in account jid, nothing is registered and the token stays
                    // unsaved, so the next success tries again.
                    SessionManager.getInstance().account?.jid?.let { jid ->
                        val firebaseToken = instanceIdResult.token
                        ApiManager.getInstance().registerDevice(jid.getBareJidString(), firebaseToken) {
                            // After the device is registered, store the new token so the API is only called again when it changes.
                            GeneralPreferences.setFirebaseToken(firebaseToken)
                        }
                    }
                }
            }

            companion object {
                val instance = InstanceIdSuccessListener()
            }
        }
    }
}
