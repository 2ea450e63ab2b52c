/*
 * Downloads a user's backup from the storage bucket into a local import file and reports its
 * progress on EventBus as DownloadProgressEvent. doInBackground takes the jid as its only
 * parameter, derives the object key and target file, starts the transfer and registers this task
 * as its listener. It returns null at once, so results arrive only through the listener callbacks:
 * onStateChanged posts states, onProgressChanged posts percentages, and onError only logs.
 */
package com.rallavik.messenger.settings

import android.os.AsyncTask
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.settings.event.DownloadProgressEvent
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

class DatabaseDownloadTask : AsyncTask<String, String, String>(), TransferListener {

    override fun doInBackground(vararg params: String): String? {
        try {
            val jid = params[0]
            val backupUrl = BackupUtils.toBackupName(jid)
            val file = ChatUtils.createImportFile(backupUrl)
            // The same backup name serves both as the remote key and as the base for the local
            // import file.
            ChatUtils.createTransferUtility(ApplicationSingleton.instance).download("qbitschat-cloud", backupUrl, file).setTransferListener(this)
        } catch (ex: Exception) {
            Logger.d("DatabaseDownloader:doInBackground:Exception: ${ex.message}")
            // A failure before the transfer starts reaches subscribers as FAILED with percentage
            // 0.
            EventBus.getDefault().post(DownloadProgressEvent(TransferState.FAILED))
        }
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onStateChanged(id: Int, state: TransferState) {
        Logger.d("DatabaseDownloader:onStateChanged: id:$id state:${state.name}")
        ChatUtils.logMessage("DatabaseDownloader:onStateChanged: ${state.name}")
        // IN_PROGRESS is skipped here because onProgressChanged posts it with a real percentage.
        // Other states get a percentage fixed by the event: 100 for COMPLETED, otherwise 0.
        if (state != TransferState.IN_PROGRESS) {
            EventBus.getDefault().post(DownloadProgressEvent(state))
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        // For example, 512 of 2048 bytes gives 25.0 and posts 25. With bytesTotal 0 and
        // bytesCurrent 0 the division gives NaN, which toInt turns into 0.
        val percentage: Double = bytesCurrent.toDouble() * 100 / bytesTotal
        Logger.d("DatabaseDownloader:onProgressChanged: id:$id bytesCurrent:$bytesCurrent bytesTotal:$bytesTotal percentage:$percentage")
        EventBus.getDefault().post(DownloadProgressEvent(TransferState.IN_PROGRESS, percentage.toInt()))
    }

    /**
     * Only logs, so subscribers learn of a failure only if a FAILED state reaches onStateChanged.
     */
    override fun onError(id: Int, ex: Exception) {
        Logger.d("DatabaseDownloader:onError: id:$id ex:${ex.message}")
    }

}
