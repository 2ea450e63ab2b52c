/*
 * Shows the details of one backup and lets the user either restore it or skip restoring. The
 * restore button starts a DatabaseDownloadTask for the "jid" extra. Progress then arrives as
 * EventBus events on the main thread, which update the progress text, toggle the two buttons and,
 * once the download completes, run the restore and close the screen. The activity registers in
 * onStart and stays registered until onDestroy, and the buttons are disabled while a download is
 * running or the skip dialog is open.
 */
package com.rallavik.messenger.settings.presentation.views.activities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.settings.DatabaseDownloadTask
import com.rallavik.messenger.settings.event.DownloadProgressEvent
import com.rallavik.messenger.settings.event.RestoreStatusEvent
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils


import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.logging.core.Logger

class RestoreBackupActivity : BaseActivity(), DialogInterface.OnDismissListener {

    private var restoreButton: Button? = null
    private var skipButton: Button? = null
    private var backupDateView: TextView? = null
    private var backupSizeView: TextView? = null
    private var progressView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_backup)
        setSupportActionBar(findViewById(R.id.toolbar))
        // lockPasscode only fills the date label; it and setupBackupSize read the "backupDate" and
        // "backupSize" extras that start puts in the intent, so the keys must match in both
        // places.
        lockPasscode()
        setupBackupSize()
        setupProgressView()
        setupRestoreButton()
        setupSkipButton()
    }

    private fun setupSkipButton() {
        this.skipButton = this.findViewById<Button>(R.id.skipRestoreButton)
        skipButton?.setOnClickListener { view -> showSkipDialog() }
    }

    private fun showSkipDialog() {
        // Both buttons are disabled while the dialog is open; onDismiss turns them back on, and
        // AlertDialog dismisses after either button as well as on cancel.
        setButtonsEnabled(false)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.RestoreBackupSkipDialogTitle)
        builder.setMessage(R.string.RestoreBackupDoYouWantToSkip)
        // Posts RESTORE_SKIPPED for other subscribers and finishes without downloading anything.
        builder.setPositiveButton(R.string.RestoreBackupYesLabel) { dialogInterface, i -> skipRestore() }
        builder.setNegativeButton(R.string.RestoreBackupCancelLabel) { dialogInterface, i -> refreshSession() }
        builder.setOnDismissListener(this)
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    private fun skipRestore() {
        EventBus.getDefault().post(RestoreStatusEvent(RestoreStatusEvent.RestoreStatus.RESTORE_SKIPPED))
        finish()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        restoreButton?.isEnabled = enabled
        skipButton?.isEnabled = enabled
    }

    private fun refreshSession() {
        setButtonsEnabled(true)

    }

    public override fun onDestroy() {
        super.onDestroy()
        // Unregistering here rather than in onStop keeps progress events arriving while the screen
        // is in the background.
        EventBus.getDefault().unregister(this)
    }

    private fun checkPasscodeLock() {
        // Offline, only a toast is shown and the buttons stay enabled. Online, they stay disabled
        // until a FAILED download event or a RESTORE_FAILED event enables them again.
        if (ChatUtils.helpers.isNetworkConnected()) {
            setButtonsEnabled(false)
            DatabaseDownloadTask().execute(intent.getStringExtra("jid"))
        } else {
            Toast.makeText(ApplicationSingleton.application.applicationContext, getString(R.string.DialogsFragmentNoConnectionModeInternet), Toast.LENGTH_LONG).show()
        }
    }

    private fun lockPasscode() {
        backupDateView = this.findViewById<TextView>(R.id.backupDateTextView)
        backupDateView?.text = getString(R.string.RestoreBackupDateLabel) + ": " + intent.getStringExtra("backupDate")
    }

    private fun setupBackupSize() {
        backupSizeView = this.findViewById<TextView>(R.id.backupSizeTextView)
        backupSizeView?.text = getString(R.string.RestoreBackupSizeLabel) + ": " + intent.getStringExtra("backupSize")
    }


    private fun setupRestoreButton() {
        restoreButton = this.findViewById<Button>(R.id.restoreBackupButton)
        restoreButton?.setOnClickListener({ view ->
            checkPasscodeLock()
        })
    }

    private fun setupProgressView() {
        progressView = this.findViewById<TextView>(R.id.restoreProgressTextView)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        this.refreshSession()
    }


    /**
     * For IN_PROGRESS with percentage 42, the text becomes "42%"; getRestoreStatusString maps
     * every other state to a string resource.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun downloadBackupStatusEvent(event: DownloadProgressEvent) {
        Logger.log("RestoreBackupActivity:downloadBackupStatusEvent: " + event.state.name)
        var progressDescription = ""
        when (event.state) {
            TransferState.IN_PROGRESS -> progressDescription = event.percentage.toString() + "%"
            else -> progressDescription = getString(ChatUtils.helpers.getRestoreStatusString(event.state))
        }
        progressView?.text = progressDescription
        // On COMPLETED, BackupUtils.restoreBackup runs for the same jid and the screen closes
        // without re-enabling the buttons. On FAILED, the buttons come back so the user can retry
        // or skip, and a toast appears only when the network is down.
        if (event.state === TransferState.COMPLETED) {
            BackupUtils.restoreBackup(intent.getStringExtra("jid"))
            finish()
        } else if (event.state === TransferState.FAILED) {
            if (!ChatUtils.helpers.isNetworkConnected()) {
                Toast.makeText(ApplicationSingleton.application.applicationContext, getString(R.string.DialogsFragmentNoConnectionModeInternet), Toast.LENGTH_LONG).show()
            }
            setButtonsEnabled(true)
        }
    }

    public override fun onStart() {
        super.onStart()
        // onStart can run many times for one instance, while unregistering happens only in
        // onDestroy, so this check stops a second register call, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    public override fun onStop() {
        super.onStop()

    }

    /**
     * Only COMPLETED, FAILED and IN_PROGRESS change the screen; other statuses, such as the
     * RESTORE_SKIPPED that skipRestore posts, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun restoreBackupStatusEvent(event: RestoreStatusEvent) {
        Logger.logFormatted("RestoreBackupActivity:restoreBackupStatusEvent: " + event.restoreStatus.name + ":" + event.percentage)
        val progressDescription = getString(ChatUtils.helpers.getRestoreResultString(event.restoreStatus))
        when (event.restoreStatus) {

            RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED -> {
                progressView?.text = progressDescription
                Toast.makeText(ApplicationSingleton.application.applicationContext, progressDescription, Toast.LENGTH_LONG).show()
                // This branch neither finishes the activity nor re-enables the buttons.
                ChatRepository.factory.instance.clearStore()
            }
            RestoreStatusEvent.RestoreStatus.RESTORE_FAILED -> {
                setButtonsEnabled(true)
                progressView?.text = progressDescription
            }
            RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS -> {
                progressView?.text = progressDescription
            }
            else -> {}
        }

    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    companion object {
        /**
         * The three extras must use the same keys the activity reads; backupDate and backupSize
         * are shown as given, after their labels.
         */
        fun start(context: Context, jid: String, backupDate: String, backupSize: String) {
            val restoreBackupIntent = Intent(context, RestoreBackupActivity::class.java)
            restoreBackupIntent.putExtra("jid", jid)
            restoreBackupIntent.putExtra("backupDate", backupDate)
            restoreBackupIntent.putExtra("backupSize", backupSize)
            context.startActivity(restoreBackupIntent)
        }
    }
}
