/*
 * Periodic WorkManager backup job: doWork honours a one-time skip flag, then checks
 * shouldRunBackup, exports the chat database and passes it to BackupUtils for upload. If the check
 * or the export fails, it asks WorkManager to retry.
 */
package com.rallavik.messenger.settings

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils

class BackupWorker(context: Context, params: WorkerParameters) : Worker(context, params){

    override fun doWork(): Result {

        // Skip this run once when the startup flag is set
        if(GeneralPreferences.isAutoBackupAtWorkerStartup()) {
            // Clearing the flag before returning means only one run is skipped; later runs go on
            // to the backup checks.
            GeneralPreferences.setAutoBackupAtWorkerStartup(false)
            return Result.success()
        }

        val result: Result
        if(shouldRunBackup(applicationContext)) {
            if(ChatUtils.exportDatabase()) {
                BackupUtils.uploadDatabase()
                result = Result.success()
            } else {
                result = Result.retry()
            }
        } else {
            result = Result.retry()
        }

        return result
    }


    /**
     * True only when no DatabaseUploadTask is running, a backup file exists, and the network type
     * fits the data-usage setting. Setting "0" needs type 1, setting "1" accepts type 0 or 1, and
     * any other value allows every type. For example, setting "1" on type 2 gives false.
     */
    private fun shouldRunBackup(context: Context): Boolean {
        var backupDataUsage = GeneralPreferences.getBackupDataUsage()
        return (!DatabaseUploadTask.isRunning
                && !(backupDataUsage.toString() == "0" && GeneralPreferences.getNetworkType(context) != 1)
                && !(backupDataUsage.toString() == "1" && GeneralPreferences.getNetworkType(context) != 1
                && GeneralPreferences.getNetworkType(context) != 0) && ChatUtils.hasBackupFile())

    }


}
