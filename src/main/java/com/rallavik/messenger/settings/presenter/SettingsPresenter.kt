/*
 * Presenter that registers itself with the preference view on construction and maps each
 * BackupView callback to a view or cache action. Thresholds on the cached session state decide the
 * auto-backup and wifi-only flags and whether a backup starts or is cancelled. The error and empty
 * callbacks clear cached chat data, and hideRestoreProgress registers the Firebase token for the
 * current account.
 */
package com.rallavik.messenger.settings.presenter

import com.google.firebase.iid.FirebaseInstanceId
import com.rallavik.messenger.cache.ChatDependencies
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.BackupPresenterBase
import com.rallavik.messenger.settings.BackupView

class SettingsPresenter(mPreferenceView : BackupPresenterBase) : BackupView {

    private val view = mPreferenceView

    init {
        view.onResult(this)
    }

    override fun showSuccess()  {
        val sessionState = SessionHolder.instance.cachedState
        // True only from state 6 upward; a state of 5 gives false.
        view.setAutoBackupEnabled(sessionState > 5)
    }

    override fun showLoading()  {
        val sessionState = SessionHolder.instance.cachedState
        view.setWifiOnly(sessionState > 5)
    }


    override fun showError() {
        ChatRepository.getInstance().reset()
        // Unlike showEmpty, this does not call clearAll.
        ChatDependencies.instance.clearAll2()
    }

    override fun showEmpty()  {
        ChatRepository.getInstance().reset()
        ChatDependencies.instance.clearAll2()
        ChatDependencies.instance.clearAll()
    }

    override fun start() {}

    override fun showRestoreProgress() {
        val sessionState = SessionHolder.instance.cachedState
        when {
            // This threshold is lower than the one above: state 3 cancels the backup, while state
            // 2 starts it.
            sessionState >= 3 -> view.cancelBackup()
            else -> view.startBackup()
        }
    }

    override fun hideRestoreProgress() {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            val userJid = SessionHolder.instance.account?.jid
            if (userJid != null) {
                // The token is saved and the view refreshed only inside registerDevice's callback.
                // Without an account jid, nothing happens.
                ApiManager.getInstance().registerDevice(userJid.getBareJidString(), it.token) {
                    GeneralPreferences.setFirebaseToken(it.token)
                    view.refreshStatus()
                }
            }
        }
    }
 }
