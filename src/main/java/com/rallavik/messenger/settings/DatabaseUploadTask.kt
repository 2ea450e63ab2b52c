/*
 * Uploads one file to the storage bucket under its own file name and reports the outcome with a
 * toast and an UploadProgressEvent. The companion flag isRunning is read by BackupWorker to avoid
 * starting a backup while an upload is active. It is set when the upload starts and cleared on any
 * state other than IN_PROGRESS. If starting throws, startFailed is recorded on the background
 * thread, and onPostExecute replays FAILED through onStateChanged so the same toast and event
 * appear.
 */
package com.rallavik.messenger.settings

import android.os.AsyncTask
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.event.UploadProgressEvent
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import java.io.File

class DatabaseUploadTask : AsyncTask<File, Int, Void>(), TransferListener {

    /**
     * Written on the background thread in doInBackground and read in onPostExecute on the main
     * thread.
     */
    @Volatile
    private var startFailed = false

    override fun doInBackground(vararg params: File): Void? {
        try {
            val file = params[0]
            // Set before the upload starts so shouldRunBackup already sees it as running.
            isRunning = true
            ChatUtils.createTransferUtility(ApplicationSingleton.instance).upload("qbitschat-cloud", file.name, file).setTransferListener(this)
        } catch (ex: Exception) {
            Logger.d("DatabaseUploader:doInBackground:Exception: ${ex.message}")
            isRunning = false
            startFailed = true
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        if (startFailed) {
            // Sends the start failure through the same reset, toast and event path as a transfer
            // failure; the id -1 is only logged.
            onStateChanged(-1, TransferState.FAILED)
        }
    }

    override fun onStateChanged(id: Int, state: TransferState) {
        Logger.d("DatabaseUploader:onStateChanged: id:$id state:${state.name}")
        val toastMessage = ChatUtils.getBackupStatusString(state)
        // Any state other than IN_PROGRESS ends the run; progress arrives separately through
        // onProgressChanged.
        if (state != TransferState.IN_PROGRESS) {
            isRunning = false
            if (state == TransferState.COMPLETED) {
                // Stored as epoch milliseconds in string form.
                GeneralPreferences.setLastBackup(System.currentTimeMillis().toString())
            }
            Toast.makeText(ApplicationSingleton.instance.applicationContext, toastMessage, Toast.LENGTH_LONG).show()
            EventBus.getDefault().post(UploadProgressEvent(state))
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        val percentage:Double = bytesCurrent.toDouble() * 100 / bytesTotal
        Logger.d("DatabaseUploader:onProgressChanged: id:$id bytesCurrent:$bytesCurrent bytesTotal:$bytesTotal percentage:$percentage")
        // The same percentage rule as the download task applies, for example 300 of 1200 bytes
        // posts 25.
        EventBus.getDefault().post(UploadProgressEvent(TransferState.IN_PROGRESS, percentage.toInt()))
    }

    override fun onError(id: Int, ex: Exception) {
        Logger.d("DatabaseUploader:onError: id:$id ex:${ex.message}")
    }

    /**
     * The private setter means only this class can change the flag; other code can only read it.
     */
    companion object {
        /** True from the start of an upload until it reaches a state other than IN_PROGRESS. */
        @Volatile
        var isRunning = false
            private set
    }

}
