/*
 * Collects the app's static helpers in the companion object Helpers: private-storage file paths,
 * time and duration formatting, keyboard and main-thread helpers, image decoding, compression and
 * blurring, permission requests, and the backup chain. The backup chain runs through shared
 * preference state: scheduleBackup cancels earlier work through cancelBackupWork, enqueues a
 * periodic BackupWorker and stores its id in GeneralPreferences, where hasBackupFile and the next
 * cancel read it back. S3 transfers share one lazily built AmazonS3Client and Cognito provider
 * held in companion fields. FileUtils at the end forwards to Helpers under other names, as static
 * methods for Java.
 */
package com.rallavik.messenger.utils

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.R
import com.rallavik.messenger.application.AppConfig
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.Contact
import com.rallavik.messenger.chat.model.GroupChat
import com.rallavik.messenger.chat.model.Multimedia
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.PrivateChat
import com.rallavik.messenger.chat.model.SingleChat
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.BackupWorker
import com.rallavik.messenger.settings.event.RestoreStatusEvent
import id.zelory.compressor.Compressor
import com.orhanobut.logger.Logger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import com.rallavik.messenger.chat.model.AttachmentType

import kotlin.jvm.JvmOverloads

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds no instance state; every helper lives in the companion or in the nested FileUtils object.
 */
class ChatUtils {

    /**
     * Named companion, so Kotlin callers write ChatUtils.someHelper() and FileUtils reaches it as
     * Helpers; its properties are initialised in declaration order when ChatUtils is first loaded.
     */
    companion object Helpers {
        /** The companion itself, under the names callers use. */
        val helpers: Helpers
            get() = this
        val helper: Helpers
            get() = this
        val instance: Helpers
            get() = this

        /**
         * Built on the first call to getOrCreateS3Client and reused for the rest of the process,
         * so the endpoint settings applied there hold for every later TransferUtility.
         */
        private var s3Client: AmazonS3Client? = null
        /**
         * Filled once by getOrCreateCognitoProvider and reused, so its cached credentials carry
         * across S3 calls.
         */
        private var cognitoProvider: CognitoCachingCredentialsProvider? = null

        /**
         * The three queue getters expose private TaskQueue fields declared near the end of the
         * companion; those are set at class load, before any getter can run.
         */
        fun getStageQueue(): TaskQueue {
            return stageQueue
        }

        fun getMediaQueue(): TaskQueue {
            return mediaQueue
        }

        fun getPushQueue(): TaskQueue {
            return pushQueue
        }

        /**
         * Context.getDir already creates the directory when it is missing, so the mkdirs branch is
         * a fallback; if it fails, the file goes in filesDir. Only a path is returned and nothing
         * is written to disk. The same pattern repeats in the create*File helpers below.
         */
        fun createDocumentFile(extension: String): File {
            val fileName = BackupUtils.generateUuid()
            val storageDir: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_DOCUMENTS, Context.MODE_PRIVATE)
            if (storageDir != null && !storageDir.exists()) {
                if (!storageDir.mkdirs()) return File(ApplicationSingleton.instance.filesDir.toString() + File.separator + fileName + extension)
            }
            return File(storageDir.toString() + File.separator + fileName + extension)
        }

        /**
         * Same layout as createDocumentFile, in the private movies directory, with the .qbcrypt
         * suffix that the encrypted picture and audio helpers also use.
         */
        fun createEncryptedMovieFile(): File {
            val fileName = BackupUtils.generateUuid()
            val storageDir: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_MOVIES, Context.MODE_PRIVATE)
            if (storageDir != null && !storageDir.exists()) {
                if (!storageDir.mkdirs()) return File(ApplicationSingleton.instance.filesDir.toString() + File.separator + fileName + ".qbcrypt")
            }
            return File(storageDir.toString() + File.separator + fileName + ".qbcrypt")
        }

        /**
         * Plain .jpg counterpart of createEncryptedPictureFile, in the same private pictures
         * directory.
         */
        fun createJpegFile(): File {
            val fileName = BackupUtils.generateUuid()
            val storageDir: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
            if (storageDir != null && !storageDir.exists()) {
                if (!storageDir.mkdirs()) return File(ApplicationSingleton.instance.filesDir.toString() + File.separator + fileName + ".jpg")
            }
            return File(storageDir.toString() + File.separator + fileName + ".jpg")
        }

        /**
         * Plain .mp4 path in the same movies directory as createEncryptedMovieFile.
         */
        fun createMp4File(): File {
            val fileName = BackupUtils.generateUuid()
            val storageDir: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_MOVIES, Context.MODE_PRIVATE)
            if (storageDir != null && !storageDir.exists()) {
                if (!storageDir.mkdirs()) return File(ApplicationSingleton.instance.filesDir.toString() + File.separator + fileName + ".mp4")
            }
            return File(storageDir.toString() + File.separator + fileName + ".mp4")
        }

        /**
         * Reads the device clock, not SyncedClock; getCurrentTimestamp reads the synced clock
         * instead.
         */
        fun getTimestampString(): String {
            return getCurrentTimeMillis().toString()
        }

        fun getCurrentTimeMillis(): Long {
            return System.currentTimeMillis()
        }

        /** The synced clock's time in milliseconds, as stored in the chat's text columns. */
        fun getCurrentTimestamp(): String = SyncedClock.getInstance().getCurrentTime().toString()

        /** Milliseconds from the clock time of [time] to the clock time now, both on today's date. */
        fun getTimeDelta(time: Long): Long {
            // Moves the given instant onto today's date while keeping its time of day, then
            // subtracts. Example: time at 23:00 yesterday and now at 01:00 today give 01:00 −
            // 23:00 = −22 hours in ms. A wall-clock time later than now therefore yields a
            // negative value.
            val now = Calendar.getInstance()
            val then = Calendar.getInstance()
            then.timeInMillis = time
            then.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
            return now.timeInMillis - then.timeInMillis
        }

        /** The message types whose attachment is a file to download. */
        fun isAttachmentType(type: String): Boolean =
            type == AttachmentType.IMAGE || type == AttachmentType.FILE || type == AttachmentType.AUDIO || type == AttachmentType.VIDEO

        /**
         * One worker thread, so tasks handed out through getExecutor run one at a time in
         * submission order.
         */
        private val executor = java.util.concurrent.Executors.newSingleThreadExecutor()

        fun getExecutor(): java.util.concurrent.Executor = executor

        fun getMediaDuration(file: File): Long {
            // Returns 0 for a missing file, for a source the retriever rejects, or when there is
            // no duration tag. Otherwise the value is the METADATA_KEY_DURATION figure, which is
            // in milliseconds.
            if (!file.exists()) return 0
            val fileUri = Uri.fromFile(file)
            val retriever = MediaMetadataRetriever()
            var thumbTime = 0L
            try {
                retriever.setDataSource(ApplicationSingleton.instance, fileUri)
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                thumbTime = time?.toLong() ?: 0L
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: SecurityException) {
                e.printStackTrace()
            } finally {
                // Release runs on every path, including the caught failures.
                retriever.release()
            }

            return thumbTime
        }

        fun createAudioFile(): File {
            val fileName = BackupUtils.generateUuid()
            // Uses a private directory named Audios, which getDir creates; filesDir is the
            // fallback if mkdirs fails.
            var storageDir: File = ApplicationSingleton.instance.getDir("Audios", Context.MODE_PRIVATE)
            if (!storageDir.exists()) {
                if (!storageDir.mkdirs()) storageDir = ApplicationSingleton.instance.filesDir
            }
            return File(storageDir.toString() + File.separator + fileName + ".qbcrypt")
        }

        fun showKeyboard(view: View?) {
            if (view == null) return
            try {
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Forces the IME up only when it isn't already taking text, so repeated calls
                // don't toggle it back down. Focus is requested so typed text reaches this view.
                if (!imm.isAcceptingText) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                    view.requestFocus()
                }
            } catch (e: Exception) {
                Logger.d(e)
            }
        }

        fun hideKeyboard(view: View?) {
            if (view == null) return
            try {
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                // There is nothing to hide when the IME isn't active for any view; any failure,
                // such as a missing service, is only logged.
                if (!imm.isActive) return
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                Logger.d(e)
            }
        }

        /**
         * Formats in the device's default time zone and locale as day name, day, month name, year
         * and 24-hour time.
         */
        private fun formatTimestamp(timestamp: Long): String {
            val cal = Calendar.getInstance()
            val tz = cal.timeZone
            Log.d("Time zone: ", tz.displayName)

            val sdf = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.getDefault())
            sdf.timeZone = tz

            val date = Date(timestamp)

            return sdf.format(date)
        }

        // Download setting: 1 = all, 2 = images, 3 = videos, 4 = documents; network type: 0 = mobile data, 1 = Wi-Fi
        fun canAutoDownload(messageType: String): Boolean {
            // Audio always downloads. The three media types check the setting for the current
            // network and accept 1 (all) or their own code. Example: on mobile data with
            // getDataUse() == 2, an image passes (2) while a video fails (it needs 1 or 3).
            // Roaming is tested first and wins over the network type. A network type other than 0
            // or 1 refuses every non-audio type, as does any unknown messageType.
            when (messageType) {
                "audio" -> return true
                "file" -> if (GeneralPreferences.getInstance().isNetworkRoaming()) {
                    return GeneralPreferences.getInstance().getRoamingUse() == 1 || GeneralPreferences.getInstance().getRoamingUse() == 4
                } else {
                    if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 0) return (GeneralPreferences.getInstance().getDataUse() == 1 || GeneralPreferences.getInstance().getDataUse() == 4)
                    return if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 1) (GeneralPreferences.getInstance().getWifiUse() == 1 || GeneralPreferences.getInstance().getWifiUse() == 4) else false
                }

                "image" -> if (GeneralPreferences.getInstance().isNetworkRoaming()) {
                    return GeneralPreferences.getInstance().getRoamingUse() == 1 || GeneralPreferences.getInstance().getRoamingUse() == 2
                } else {
                    if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 0) return (GeneralPreferences.getInstance().getDataUse() == 1 || GeneralPreferences.getInstance().getDataUse() == 2)
                    return if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 1) (GeneralPreferences.getInstance().getWifiUse() == 1 || GeneralPreferences.getInstance().getWifiUse() == 2) else false
                }

                "video" -> if (GeneralPreferences.getInstance().isNetworkRoaming()) {
                    return GeneralPreferences.getInstance().getRoamingUse() == 1 || GeneralPreferences.getInstance().getRoamingUse() == 3
                } else {
                    if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 0) return (GeneralPreferences.getInstance().getDataUse() == 1 || GeneralPreferences.getInstance().getDataUse() == 3)
                    return if (GeneralPreferences.getInstance().getNetworkType(ApplicationSingleton.instance) == 1) (GeneralPreferences.getInstance().getWifiUse() == 1 || GeneralPreferences.getInstance().getWifiUse() == 3) else false
                }

                else -> return false
            }
        }

        fun createImportFile(fileName: String): File {
            // Lives in temp-db-imports under the app's external files dir; if that folder can't be
            // made, the file goes in filesDir. Only the path is built.
            val importFolder = File(ApplicationSingleton.instance.getExternalFilesDir(null), "temp-db-imports")
            val dataFolder = if (!importFolder.exists()) if (!importFolder.mkdirs()) ApplicationSingleton.instance.filesDir else importFolder else importFolder
            return File(dataFolder.toString() + File.separator + fileName)
        }

        fun formatDurationDhms(duration: Long): String {
            // Zero passes and yields all-zero fields; only negatives throw.
            if (duration < 0) {
                throw IllegalArgumentException("Duration must be greater than zero!")
            }

            // Peels off whole units, largest first. Example: 90,061,000 ms → 1 day (86,400,000
            // ms), then 1 hour, 1 minute and 1 second → '1 Days 1 Hours 1 Minutes 1 Seconds'.
            // Leftover milliseconds are dropped, and the unit words are always plural.
            var remaining = duration
            val days = TimeUnit.MILLISECONDS.toDays(remaining)
            remaining -= TimeUnit.DAYS.toMillis(days)
            val hours = TimeUnit.MILLISECONDS.toHours(remaining)
            remaining -= TimeUnit.HOURS.toMillis(hours)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(remaining)
            remaining -= TimeUnit.MINUTES.toMillis(minutes)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(remaining)

            val sb = StringBuilder(64)
            sb.append(days)
            sb.append(" Days ")
            sb.append(hours)
            sb.append(" Hours ")
            sb.append(minutes)
            sb.append(" Minutes ")
            sb.append(seconds)
            sb.append(" Seconds")

            return sb.toString()
        }

        /**
         * Returns true only when both the overwrite and the delete succeed. A failed delete
         * returns false after the content has already been overwritten. Any exception, such as a
         * missing file or an I/O error, is logged and returns false.
         */
        fun secureDelete(file: File): Boolean {
            try {
                // The file is opened in place without truncation, and its whole length is
                // overwritten with ASCII '0' bytes before the delete.
                val fos = RandomAccessFile(file, "rw")
                val zeros = "000000000000000000000000000000000".toByteArray()
                var remaining = fos.length()

                // Writes the pattern in chunks of its own length, with the last chunk cut to
                // whatever remains, so exactly the file's original length is covered.
                while (remaining > 0) {
                    val count = minOf(remaining, zeros.size.toLong()).toInt()
                    fos.write(zeros, 0, count)
                    remaining -= count
                }

                fos.close()
                Logger.d("File overwrited")
                if (!file.delete()) return false
                Logger.d("File deleted")
                return true
            } catch (e: Exception) {
                e.message?.let { Logger.e(it) }

                return false
            }

        }

        /**
         * Each field is taken modulo its unit, so days vanish and 25 hours shows as 1. Examples:
         * 3,725,000 ms → '1:02:05'; 65,000 ms → '01:05'; 5,000 ms → '00:05'. Anything under a
         * second, or an exact multiple of 24 hours, gives '00:00'.
         */
        fun formatClock(milliseconds: Long): String {
            val hours = TimeUnit.MILLISECONDS.toHours(milliseconds).toInt() % 24
            val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds).toInt() % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds).toInt() % 60
            return if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else if (minutes > 0) {
                String.format("%02d:%02d", minutes, seconds)
            } else if (seconds > 0) {
                String.format("00:%02d", seconds)
            } else {
                "00:00"
            }
        }

        /**
         * Returns a string resource id, or 0 where the state has no message: the three PENDING
         * states, IN_PROGRESS through else, and any other state. Callers must check for 0 before
         * calling getString.
         */
        fun getBackupStatusString(state: TransferState): Int {
            when (state) {
                TransferState.CANCELED -> return R.string.SettingsChatBackupCanceledStatus
                TransferState.COMPLETED -> return R.string.SettingsChatBackupCompletedStatus
                TransferState.FAILED -> return R.string.SettingsChatBackupFailedStatus
                TransferState.PAUSED -> return R.string.SettingsChatBackupPausedStatus
                TransferState.PENDING_NETWORK_DISCONNECT -> return 0
                TransferState.PENDING_CANCEL -> return 0
                TransferState.PENDING_PAUSE -> return 0
                TransferState.WAITING -> return R.string.SettingsChatBackupWaittingStatus
                TransferState.WAITING_FOR_NETWORK -> return R.string.SettingsChatBackupWaittingForNetworkStatus
                TransferState.RESUMED_WAITING -> return R.string.SettingsChatBackupResumedWattingStatus
                TransferState.UNKNOWN -> return R.string.SettingsChatBackupUnknownStatus
                else -> return 0
            }
        }

        /**
         * Same contract as getBackupStatusString, for downloads: IN_PROGRESS and the PENDING
         * states give 0.
         */
        fun getRestoreStatusString(downloadStatus: TransferState): Int {
            return when (downloadStatus) {
                TransferState.UNKNOWN -> R.string.RestoreBackupDownloadUnknownStatus
                TransferState.WAITING -> R.string.RestoreBackupDownloadWaittingStatus
                TransferState.IN_PROGRESS -> 0
                TransferState.PENDING_CANCEL -> 0
                TransferState.CANCELED -> R.string.RestoreBackupDownloadCanceledStatus
                TransferState.PAUSED -> R.string.RestoreBackupDownloadPausedStatus
                TransferState.PENDING_NETWORK_DISCONNECT -> 0
                TransferState.FAILED -> R.string.RestoreBackupDownloadFailedStatus
                TransferState.COMPLETED -> R.string.RestoreBackupDownloadCompletedStatus
                TransferState.WAITING_FOR_NETWORK -> R.string.RestoreBackupDownloadWaittingForNetworkStatus
                TransferState.PENDING_PAUSE -> 0
                TransferState.RESUMED_WAITING -> R.string.RestoreBackupDownloadResumedWattingStatus
                else -> 0
            }
        }

        /**
         * The stored id is parsed with UUID.fromString. A malformed id throws and is logged, and
         * setAutoBackupAtWorkerStartup is then skipped. The id itself stays in preferences until
         * scheduleBackup overwrites it after passing its session check. With no id stored, nothing
         * is cancelled, but the startup flag is still set.
         */
        fun cancelBackupWork() {
            try {
                if (hasBackupFile()) {
                    val workerUuid = GeneralPreferences.getInstance().getBackupWorkerUuid()
                    val workManager = WorkManager.getInstance()
                    workManager.cancelWorkById(UUID.fromString(workerUuid))
                }

                GeneralPreferences.getInstance().setAutoBackupAtWorkerStartup(true)
            } catch (e: Exception) {
                e.message?.let { Logger.e(it) }
            }
        }

        /**
         * Lazily creates one caching provider for the identity pool in US_EAST_1. It is built on
         * the application context, so an Activity passed in is not held.
         */
        private fun getOrCreateCognitoProvider(context: Context): CognitoCachingCredentialsProvider? {
            if (cognitoProvider == null) {
                cognitoProvider = CognitoCachingCredentialsProvider(
                    context.applicationContext,
                    "us-east-1:YOUR_IDENTITY_POOL_ID",
                    Regions.US_EAST_1)
            }
            return cognitoProvider
        }

        fun getDisplayName(
            context: Context,
            uri: Uri
        ): String {
            // Returns an empty string when the query yields no cursor, no row, or a null name
            // column.
            var result = ""

            val cursor: Cursor?  = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) ?: ""
            }
            cursor?.close()

            return result
        }

        /**
         * Returns an empty string when the resolver has no type for the uri.
         */
        fun getMimeType(c: Context, uri: Uri): String {
            return c.contentResolver.getType(uri) ?: ""
        }

        fun getMinutesSince(date: Long): Long {
            // Both instants are cut to HH:mm and parsed back, which places them on the same day,
            // so only clock time counts. The result is the minutes-within-the-hour part of the
            // difference: now 14:05 and date 12:50 give 75 minutes → 15. Kotlin's % keeps the
            // sign, so now 00:10 and date 23:50 give −1420 → −40.
            val format = SimpleDateFormat("HH:mm", Locale.US)

            val currentDate = format.parse(format.format(Date(System.currentTimeMillis())))
            val lastDate    = format.parse(format.format(date))

            val mills = currentDate.time - lastDate.time
            val diffMinutes = mills / (60 * 1000) % 60
            val diffHours = mills / (60 * 60 * 1000) % 24
            return diffMinutes
        }

        fun openMapLocation(
            c: Context,
            addressName: String,
            strLat: String,
            strLon: String
        ) {
            // toFloat throws NumberFormatException for text that isn't a number, and nothing is
            // caught here.
            val latitude    = strLat.toFloat()
            val longitude   = strLon.toFloat()

            // The URI pattern comes from the ChatGeoUri resource and takes latitude, longitude and
            // the address name, in that order.
            val strUri = String.format(
                ApplicationSingleton.instance.getString(R.string.ChatGeoUri),
                latitude,
                longitude,
                addressName)

            val gmmIntentUri = Uri.parse(strUri)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // With no app able to view the URI, the call silently does nothing.
            if (mapIntent.resolveActivity(c.packageManager) != null) {
                c.startActivity(mapIntent)
            }
        }

        /**
         * Loads the whole file into memory in 1 KB reads. A missing file throws
         * FileNotFoundException from the constructor, before the try. Read errors propagate after
         * the stream is closed.
         */
        @Throws(IOException::class)
        fun readFileBytes(picturePath: String): ByteArray {
            val inputStream = FileInputStream(picturePath)
            val byteBuffer = ByteArrayOutputStream()
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)

            try {
                var len = inputStream.read(buffer)
                while (len != -1) {
                    byteBuffer.write(buffer, 0, len)
                    len = inputStream.read(buffer)
                }
            } finally {
                inputStream.close()
            }

            return byteBuffer.toByteArray()
        }

        fun openFilePicker(activity: Activity, requestCode: Int) {
            val mimeTypes = arrayOf("application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "text/plain",
                "application/pdf",
                "application/zip")

            // ACTION_GET_CONTENT with EXTRA_MIME_TYPES narrows the picker to the listed document
            // types, and CATEGORY_OPENABLE limits results to streams that can be opened. The
            // result comes back to the activity under requestCode, and nothing happens when no app
            // can handle the intent.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "file/*"
            intent .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Looks up a string named key_suffix at runtime, e.g. key 'Minutes' with plural 1 →
         * 'Minutes_one', then fills the count into it. A name with no resource gives id 0, and
         * getString(0) throws Resources.NotFoundException.
         */
        private fun getPluralString(key: String, plural: Int): String {
            val param = key  + "_" + getPluralSuffix(plural)
            val stringId = ApplicationSingleton.instance.resources.getIdentifier(
                param,
                "string",
                ApplicationSingleton.instance.packageName)

            val localizedString = ApplicationSingleton.instance.getString(stringId)
            return String.format(localizedString, plural)
        }

        /**
         * Throws NullPointerException when the application has no main handler.
         * postDelayedOnMainThread, by contrast, does nothing in that case.
         */
        fun removeCallbacks(runnable: Runnable) {
            (ApplicationSingleton.mainHandler ?: throw NullPointerException()).removeCallbacks(runnable)
        }

        /**
         * Decodes in two passes: the first reads only the bounds, and the second decodes at a
         * power-of-two subsample in RGB_565 (2 bytes per pixel, no alpha). The bitmap is then
         * rotated by the EXIF angle and compressed to JPEG at quality 50. Any exception along the
         * way is logged, and null is returned.
         */
        fun decodeScaledJpeg(path: String, maxWidth: Int, maxHeight: Int): ByteArray? {
            var jpeg: ByteArray? = null

            try {
                val opts = BitmapFactory.Options()

                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, opts)

                opts.inSampleSize = calculateInSampleSize(opts, maxWidth, maxHeight)
                opts.inPreferredConfig = Bitmap.Config.RGB_565
                opts.inJustDecodeBounds = false
                val source      = BitmapFactory.decodeFile(path, opts)

                val rotate      = getExifRotation(path)
                val matrix      = Matrix()

                matrix.postRotate(rotate.toFloat())
                // Takes the opts.outWidth × outHeight region reported by the second decode and
                // applies the rotation matrix with filtering.
                val scaledImage = Bitmap.createBitmap(source, 0, 0, opts.outWidth, opts.outHeight, matrix, true)
                val baos        = ByteArrayOutputStream()
                scaledImage.compress(Bitmap.CompressFormat.JPEG, 50, baos)

                jpeg = baos.toByteArray()
            } catch (e: Exception) {
                Logger.i("createProfileImage: $e")
            }

            return jpeg
        }

        /**
         * Only the three pure rotations map to degrees. Normal, undefined, mirrored and transposed
         * orientations, or an unreadable file, give 0.
         */
        private fun getExifRotation(path: String): Int {
            var rotateDegree = 0

            try {
                val jpegFile    = File(path)
                val exif        = ExifInterface(jpegFile.absolutePath)

                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateDegree = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateDegree = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateDegree = 270
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return rotateDegree
        }

        /**
         * Doubles the factor while both half-dimensions still reach the target. Example: a
         * 4000×3000 source with reqWidth 1080 and reqHeight 920 has halves of 2000 and 1500.
         * Factor 1 passes (2000 ≥ 1080, 1500 ≥ 920) and becomes 2; then 750 < 920 stops the loop,
         * so the image decodes at 2000×1500. An image already within bounds keeps 1.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1 // Default -> no scaling

            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height  / 2
                val halfWidth  = width   / 2

                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        @JvmOverloads
        fun postDelayedOnMainThread(runnable: Runnable, delay: Long = 0L) {
            if (delay == 0L) {
                ApplicationSingleton.mainHandler?.post(runnable)
            } else {
                ApplicationSingleton.mainHandler?.postDelayed(runnable, delay)
            }
        }

        /**
         * Returns null when the source file doesn't exist. Output goes to a sent subfolder of the
         * private pictures directory, scaled by the Compressor library to fit within 1080×920.
         * Errors from Compressor propagate to the caller.
         */
        fun compressPhotoForSent(context: Context, originalPhoto: File): File? {
            if (originalPhoto.exists()) {
                var dataFolder = context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
                if (dataFolder == null) {
                    dataFolder = context.filesDir
                    if (dataFolder == null) {
                        return null
                    }
                }

                val compressor = Compressor(context)
                compressor.setMaxWidth(1080)
                compressor.setMaxHeight(920)
                compressor.setDestinationDirectoryPath(dataFolder.absolutePath + "/sent")

                return compressor.compressToFile(originalPhoto)
            }

            return null
        }

        /**
         * With no focused view, a fresh View stands in so the call still has a view to take a
         * window token from.
         */
        fun hideKeyboardFromActivity(activity: Activity) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
        }

        /**
         * Shake animation driven by recursion. Each 50 ms step moves translationX to the offset
         * (in dp), and the end listener starts the next step with the sign flipped. From step 0
         * that makes six moves: +o, −o, +o, −o, +o, −o. Step 6 then snaps back to 0 without
         * animating. Callers must start at a step of 6 or less; a higher start never reaches the
         * stop case.
         */
        fun animateSlide(view: View, offset: Float, step: Int) {
            if (step == 6) {
                view.translationX = 0f
                return
            }

            val animatorSet = AnimatorSet()

            animatorSet.playTogether(ObjectAnimator.ofFloat(view, "translationX", dpToPx(offset, view.context).toFloat()))
            animatorSet.duration = 50

            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animateSlide(view, if (step == 5) 0f else -offset, step + 1)
                }
            })

            animatorSet.start()
        }

        /**
         * Rounds up, e.g. density 2.625 and 10 dp → 26.25 → 27 px. Zero returns 0 without reading
         * the display metrics.
         */
        fun dpToPx(dp: Float, context: Context): Int {
            if (dp == 0f) {
                return 0
            }

            val metrics = context.resources.displayMetrics
            return Math.ceil((metrics.density * dp).toDouble()).toInt()
        }

        /**
         * Stack blur. The image is first scaled by scale, then blurred with a horizontal pass into
         * the r, g and b arrays and a vertical pass back into pix. Each output is a weighted sum
         * over 2·radius+1 neighbours with triangular weights. The sums stay current as the window
         * slides, by adding the incoming side and removing the outgoing one. Edge pixels repeat
         * past the border. The result is a new mutable copy, and the input bitmap is not written
         * to.
         */
        fun blurBitmap(bitmap: Bitmap, scale: Float, radius: Int): Bitmap {
            val width = Math.round(bitmap.width * scale)
            val height = Math.round(bitmap.height * scale)
            val inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
            val outputBitmap = inputBitmap.copy(inputBitmap.config, true)

            val w = outputBitmap.width
            val h = outputBitmap.height

            val pix = IntArray(w * h)
            outputBitmap.getPixels(pix, 0, w, 0, 0, w, h)

            val wm = w - 1
            val hm = h - 1
            val wh = w * h
            val div = radius + radius + 1

            val r = IntArray(wh)
            val g = IntArray(wh)
            val b = IntArray(wh)
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var yp: Int
            var yi = 0
            var yw = 0

            val vmin = IntArray(Math.max(w, h))

            // Kotlin's infix shr binds looser than +, so this is (div + 1) shr 1, which squared
            // gives the sum of all weights. Example: radius 2 → div 5 → divsum 9, matching the
            // weights 1+2+3+2+1. dv then maps a weighted sum straight to its average, dv[i] = i /
            // divsum, for every sum up to 255·divsum.
            var divsum = div + 1 shr 1
            divsum *= divsum
            val dv = IntArray(256 * divsum)
            i = 0
            while (i < 256 * divsum) {
                dv[i] = i / divsum
                i++
            }

            // Ring buffer holding the RGB values of the pixels currently in the window;
            // stackpointer marks the centre.
            val stack = Array(div) { IntArray(3) }
            var stackpointer: Int
            var stackstart: Int
            var sir: IntArray
            var rbs: Int
            val r1 = radius + 1
            var routsum: Int
            var goutsum: Int
            var boutsum: Int
            var rinsum: Int
            var ginsum: Int
            var binsum: Int

            // Horizontal pass. For each row, the window is primed around x = 0 with weight r1 −
            // |i| at offset i. Pixels left of or at the centre go into the out sums, and pixels to
            // the right go into the in sums.
            y = 0
            while (y < h) {
                bsum = 0
                gsum = bsum
                rsum = gsum
                boutsum = rsum
                goutsum = boutsum
                routsum = goutsum
                binsum = routsum
                ginsum = binsum
                rinsum = ginsum
                i = -radius
                while (i <= radius) {
                    // Clamps the offset to [0, wm], so positions left of the row start repeat the
                    // first pixel.
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    sir = stack[i + radius]
                    // Infix and and shr evaluate left to right, giving (p and 0xff0000) shr 16,
                    // the red byte.
                    sir[0] = p and 0xff0000 shr 16
                    sir[1] = p and 0x00ff00 shr 8
                    sir[2] = p and 0x0000ff
                    rbs = r1 - Math.abs(i)
                    rsum += sir[0] * rbs
                    gsum += sir[1] * rbs
                    bsum += sir[2] * rbs
                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }
                    i++
                }
                stackpointer = radius

                x = 0
                while (x < w) {

                    // Writes the averaged channels for the current pixel, then slides the window
                    // one step right. The outgoing sums are removed, the oldest stack slot is
                    // refilled with the pixel entering on the right, and the centre moves on.
                    r[yi] = dv[rsum]
                    g[yi] = dv[gsum]
                    b[yi] = dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    sir = stack[stackstart % div]

                    routsum -= sir[0]
                    goutsum -= sir[1]
                    boutsum -= sir[2]

                    if (y == 0) {
                        // vmin caches, per column, the index of the pixel entering the window,
                        // clamped to the last column. It is filled on the first row and reused for
                        // every later row.
                        vmin[x] = Math.min(x + radius + 1, wm)
                    }
                    p = pix[yw + vmin[x]]

                    sir[0] = p and 0xff0000 shr 16
                    sir[1] = p and 0x00ff00 shr 8
                    sir[2] = p and 0x0000ff

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    sir = stack[stackpointer % div]

                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]

                    rinsum -= sir[0]
                    ginsum -= sir[1]
                    binsum -= sir[2]

                    yi++
                    x++
                }
                yw += w
                y++
            }
            // Vertical pass over the horizontally blurred channels, using the same sliding scheme
            // down each column; the results go back into pix.
            x = 0
            while (x < w) {
                bsum = 0
                gsum = bsum
                rsum = gsum
                boutsum = rsum
                goutsum = boutsum
                routsum = goutsum
                binsum = routsum
                ginsum = binsum
                rinsum = ginsum
                yp = -radius * w
                i = -radius
                while (i <= radius) {
                    yi = Math.max(0, yp) + x

                    sir = stack[i + radius]

                    sir[0] = r[yi]
                    sir[1] = g[yi]
                    sir[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }

                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                yi = x
                stackpointer = radius
                y = 0
                while (y < h) {
                    // Keeps the original alpha (the high byte of pix) and packs the blurred RGB in
                    // beside it.
                    pix[yi] = -0x1000000 and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    sir = stack[stackstart % div]

                    routsum -= sir[0]
                    goutsum -= sir[1]
                    boutsum -= sir[2]

                    if (x == 0) {
                        // Caches, per row, the offset of the row entering the window, clamped to
                        // the last row and premultiplied by w. It is filled on the first column
                        // only.
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    sir[0] = r[p]
                    sir[1] = g[p]
                    sir[2] = b[p]

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    sir = stack[stackpointer]

                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]

                    rinsum -= sir[0]
                    ginsum -= sir[1]
                    binsum -= sir[2]

                    yi += w
                    y++
                }
                x++
            }

            Log.e("pix", "" + w + " " + h + " " + pix.size)
            outputBitmap.setPixels(pix, 0, w, 0, 0, w, h)

            return outputBitmap
        }

        /**
         * GlobalScope.launch runs on Dispatchers.Default, so completed is called on a background
         * thread, not the main thread, and the coroutine isn't tied to any lifecycle. The file
         * name is jid itself, with no extension, and only the path is built.
         */
        fun createPictureFileAsync(jid: String, completed: (file: File) -> Unit) {
            GlobalScope.launch {
                var storageDir: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
                if (storageDir != null && !storageDir.exists()) {
                    if (!storageDir.mkdirs()) storageDir = ApplicationSingleton.instance.filesDir
                }

                completed(File(storageDir.toString() + File.separator + jid))
            }
        }

        /**
         * Like compressPhotoForSent, but fits the image within 500×375 and writes straight into
         * the private pictures directory.
         */
        fun compressThumbnailFile(context: Context, originalPhoto: File): File? {
            if (originalPhoto.exists()) {
                var dataFolder = context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
                if (dataFolder == null) {
                    dataFolder = context.filesDir
                    if (dataFolder == null) {
                        return null
                    }
                }

                val compressor = Compressor(context)
                compressor.setMaxWidth(500)
                compressor.setMaxHeight(375)
                compressor.setDestinationDirectoryPath(dataFolder.absolutePath)

                return compressor.compressToFile(originalPhoto)
            }

            return null
        }

        /**
         * Same pattern as createJpegFile, with the .qbcrypt suffix the other encrypted-file
         * helpers use.
         */
        fun createEncryptedPictureFile(): File {
            val fileName = BackupUtils.generateUuid()

            val originalFile = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_PICTURES,Context.MODE_PRIVATE)
            val storageDir = if (originalFile != null && !originalFile.exists()) {
                if (!originalFile.mkdirs()) ApplicationSingleton.instance.filesDir else originalFile
            } else originalFile

            return File(storageDir.toString() + File.separator + fileName + ".qbcrypt")
        }

        /**
         * Only the three restore statuses listed map to strings; anything else returns 0, which
         * callers must treat as no message.
         */
        fun getRestoreResultString(status: RestoreStatusEvent.RestoreStatus): Int {
            when (status) {
                RestoreStatusEvent.RestoreStatus.RESTORE_FAILED         -> return R.string.RestoreBackupRestoreFailedStatus
                RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED      -> return R.string.RestoreBackupRestoreCompletedStatus
                RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS    -> return R.string.RestoreBackupRestoreInProgressStatus
                else -> {}
            }

            return 0
        }

        /** The built-in key of the config database (and of the chat database until keyed). */
        val key: String
            get() = buildEncryptionKey()

        /**
         * Assembles the key step by step from SingleChat.secret. Each replace swaps every
         * occurrence of a fixed marker for a slice of another model's key: 26 chars (4 until 30)
         * of GroupChat.chatKey, then 22 of PrivateChat.privateChatKey, 17 of Contact.u, 12 of
         * Participant.participantKey and 6 of Multimedia.multimediaKey. The order matters, because
         * a later marker found inside an inserted slice would also be replaced. A source key
         * shorter than 30 chars makes substring throw. The key property calls this on every read,
         * so nothing is cached.
         */
        fun buildEncryptionKey(): String {
            var callKey = SingleChat.secret
            callKey = callKey.replace(
                "%iSaoXdqqK28mIuZS#mL&lM03y",
                GroupChat.chatKey.substring(4, 30))

            callKey = callKey.replace(
                "!FxYZ9RDs4W@EodnLHryga",
                PrivateChat.privateChatKey.substring(8, 30))

            callKey = callKey.replace(
                "SJ%#l8^g2Lh#Sng^h",
                Contact.u.substring(13, 30))

            callKey = callKey.replace(
                "3zDKAm3bSfp^",
                Participant.participantKey.substring(18, 30))

            callKey = callKey.replace(
                "I%kiKs",
                Multimedia.multimediaKey.substring(24, 30))

            return callKey
        }

        /**
         * Only the exact counts 0, 1, 2, 5 and 10 get their own suffixes. Counts such as 3 or 11
         * become 'other', so 'Days' with 3 looks up Days_other.
         */
        private fun getPluralSuffix(plural: Int): String {
            return when (plural) {
                0 -> "zero"
                1 -> "one"
                2 -> "two"
                5 -> "few"
                10 -> "many"
                else -> "other"
            }
        }

        /**
         * Each call builds a new TransferUtility, but all of them share the single client from
         * getOrCreateS3Client.
         */
        fun createTransferUtility(context: Context): TransferUtility {
            return TransferUtility.builder().apply {
                s3Client(getOrCreateS3Client())
                context(context)
            }.build()
        }

        /**
         * An empty stored value shows the no-backup string. A number is taken as epoch ms and
         * formatted by formatTimestamp, and any other text is shown as stored.
         */
        fun getLastBackupText(): String {
            return if (GeneralPreferences.getInstance().getLastBackup().isEmpty()) {
                ApplicationSingleton.instance.getString(R.string.SettingsChatBackupNoBackupYet)
            } else {
                if (GeneralPreferences.getInstance().getLastBackup().toLongOrNull() != null) {
                    formatTimestamp(GeneralPreferences.getInstance().getLastBackup().toLong())
                } else {
                    GeneralPreferences.getInstance().getLastBackup()
                }
            }
        }

        /**
         * Picks the largest unit below its threshold and truncates. Examples: 45 → Seconds with
         * 45; 3,700 → Hours with 1. 864,000 (10 days) gives 'Weeks' with 1 plus 'Days' with 3,
         * joined by a space; 1,209,600 (14 days) gives 'Weeks' with 2 alone. Each part goes
         * through getPluralString, so each unit needs a string for every suffix it can produce.
         */
        fun formatRelativeTime(seconds: Int): String {
            return if (seconds < 60) { // Seg
                getPluralString("Seconds", seconds)
            } else if (seconds < 3600) { // Min
                getPluralString("Minutes", seconds / 60) // Min
            } else if (seconds < 86400) { // Hrs
                getPluralString("Hours", seconds / 60 / 60) // Hrs
            } else if (seconds < 604800) { // Days
                getPluralString("Days", seconds / 60 / 60 / 24) // Days
            } else {
                val days = seconds / 60 / 60 / 24

                if (days % 7 == 0) {
                    getPluralString("Weeks", days / 7) // Weeks
                } else {
                    String.format("%s %s",
                        getPluralString("Weeks", days / 7), // Weeks
                        getPluralString("Days", days % 7)) // Days
                }
            }
        }

        /**
         * Decodes the whole image, centre-crops it to 100×100, compresses it at JPEG quality 100
         * and Base64-encodes it; Base64.DEFAULT inserts line breaks. Any exception returns an
         * empty string.
         */
        fun encodeThumbnailBase64(path: String): String {
            val outputStream: ByteArrayOutputStream

            try {
                val source = ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeFile(path),
                    100,
                    100)

                outputStream = ByteArrayOutputStream()
                source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }

            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        }

        /**
         * The write is queued on logQueue rather than done on the caller's thread. Each entry is
         * appended to that day's file under the external files dir, prefixed with a 12-hour
         * timestamp and a colon. The lock on ChatUtils' class serializes only the posting itself.
         * Write failures are logged and dropped.
         */
        fun logMessage(message: String) {
            synchronized(ChatUtils::class.java) {
                logQueue.postRunnable(Runnable {
                    try {
                        val now = Date()
                        val sdf = DateFormat.format("yyyy-MM-dd", now).toString()
                        val externalFilesDir = ApplicationSingleton.instance.getExternalFilesDir(null)

                        val logFile = File(externalFilesDir, "$sdf-logs_chat.txt")
                        val dtnow = DateFormat.format("yyyy-MM-dd hh:mm:ss a", now).toString()

                        val outputFile = FileOutputStream(logFile, true)
                        val myOutWriter = BufferedWriter(OutputStreamWriter(outputFile))
                        myOutWriter.write("$dtnow:$message")
                        myOutWriter.newLine()
                        myOutWriter.close()
                        outputFile.close()
                    } catch (e: IOException) {
                        Log.e("Exception", "File write failed: $e")
                    }
                })
            }
        }

        /**
         * Looks up the extension for a MIME type, e.g. image/jpeg → jpg; unknown types give an
         * empty string.
         */
        fun getExtensionFromMimeType2(mime: String): String {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: ""
        }

        /**
         * Lazily builds the single client on the Cognito provider in US_EAST_1 with Hosts' client
         * configuration. When Hosts.s3Endpoint() returns a value, requests go to that endpoint
         * with path-style access, which puts the bucket in the path instead of the host name. Both
         * settings are made once, at creation.
         */
        fun getOrCreateS3Client(): AmazonS3Client? {
            if (s3Client == null) {
                s3Client = AmazonS3Client(
                    getOrCreateCognitoProvider(ApplicationSingleton.instance),
                    Region.getRegion(Regions.US_EAST_1), Hosts.s3ClientConfiguration())
                Hosts.s3Endpoint()?.let {
                    s3Client!!.setEndpoint(it)
                    s3Client!!.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
                }

            }
            return s3Client
        }

        /**
         * Compresses the picture to fit within 1080×920 in the app's external pictures directory,
         * then renames the result to wallpaper.jpg there. A null directory or a failed mkdirs
         * returns early, and any exception is only logged.
         */
        fun saveWallpaper(filePath: String) {
            try {
                var dataFolder: File? = ApplicationSingleton.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                if (dataFolder != null) {
                    if (!dataFolder.exists()) {
                        if (!dataFolder.mkdirs()) {
                            // Directory could not be created
                            Log.d("Rallavik", "failed to create directory")
                            return
                        }
                    }

                    val file = File(filePath)
                    val compressor = Compressor(ApplicationSingleton.instance)
                    compressor.setMaxWidth(1080)
                    compressor.setMaxHeight(920)
                    compressor.setDestinationDirectoryPath(dataFolder!!.absolutePath)

                    val compressedImage = compressor.compressToFile(file)
                    compressedImage.renameTo(File(dataFolder, "wallpaper.jpg"))
                }
            } catch (e: Exception) {
                Logger.e("createPhotoFileFromGallery: $e")
            }
        }

        /**
         * Synchronous counterpart of createPictureFileAsync; the name is groupId with no
         * extension.
         */
        fun createGroupPictureFile(groupId: String): File {
            var dataFolder: File? = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
            if (dataFolder != null && !dataFolder.exists()) {
                if (!dataFolder.mkdirs()) dataFolder = ApplicationSingleton.instance.filesDir
            }
            return File(dataFolder.toString() + File.separator + groupId)
        }

        /**
         * A stored worker id stands for a scheduled backup: scheduleBackup saves it, and clears it
         * when auto-backup is off.
         */
        fun hasBackupFile(): Boolean {
            return GeneralPreferences.getInstance().getBackupWorkerUuid().isNotEmpty()
        }

        fun isAirplaneModeOn(): Boolean {
            // Reads AIRPLANE_MODE_ON with a default of 0, so an absent value counts as off.
            return Settings.System.getInt(ApplicationSingleton.instance.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        }

        fun isNetworkConnected(): Boolean {
            val cm = ApplicationSingleton.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            // False when there is no active network or when it isn't connected.
            return activeNetwork?.isConnected == true
        }

        /**
         * True only when a passcode is set and AppConfig is enabled, and then either when the app
         * is locked or when the auto-lock time has run out since the last pause. Example:
         * getAutoLock() 60 and a last pause at 1,000,000 ms → true from 1,060,000 ms on. An
         * auto-lock of 0, or no recorded pause, leaves only the locked case.
         */
        fun shouldAutoBackup(): Boolean {
            val sharedPreferences   = AppConfig.getInstance().isEnabled(false)
            val hashedPwd           = GeneralPreferences.getInstance().getPasscodeHash()

            return hashedPwd.isNotEmpty() && sharedPreferences && (GeneralPreferences.getInstance().isAppLocked() ||
                    (GeneralPreferences.getInstance().getAutoLock() != 0 && GeneralPreferences.getInstance().getLastPauseTime() != 0L && !GeneralPreferences.getInstance().isAppLocked() &&
                    GeneralPreferences.getInstance().getLastPauseTime() + GeneralPreferences.getInstance().getAutoLock() * 1000 <= getCurrentTimeMillis()))
        }

        /**
         * Rebuilds the schedule from scratch on each call: earlier periodic work is cancelled
         * before a new worker is enqueued. With no active session, it stops right after the
         * cancel.
         */
        fun scheduleBackup() {

            try {
                cancelBackupWork()

                // don't schedule backups
                if (!ApplicationSingleton.instance.isSessionActive()) {
                    return
                }

                // Setting codes map to days between runs: 1 → daily, 2 → weekly, 3 → every 30
                // days. Code 0 and anything else disable the schedule, which clears the stored id
                // so hasBackupFile turns false.
                val timeInterval = when (GeneralPreferences.getInstance().getAutoBackup().toString()) {
                    "0"  -> 0L
                    "1"  -> 1L
                    "2"  -> 7L
                    "3"  -> 30L
                    else -> 0L
                }

                if (timeInterval > 0) {
                    // BackupWorker runs only while a network is connected.
                    val periodicWork = PeriodicWorkRequest.Builder(
                        BackupWorker::class.java,
                        timeInterval,
                        TimeUnit.DAYS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build()
                    WorkManager.getInstance().enqueue(periodicWork)

                    // save the backup worker uuid
                    GeneralPreferences.getInstance().setBackupWorkerUuid(periodicWork.id.toString())
                } else {
                    GeneralPreferences.getInstance().setBackupWorkerUuid("")
                }
            } catch (e: Exception) {
                e.message?.let { Logger.e(it) }
            }
        }

        /**
         * Returns false when there is no session or the external files dir is unavailable. The
         * export file is named from the session's bare JID, the name uploadDatabase and the
         * restore look for.
         */
        fun exportDatabase(): Boolean {
            // Copies the database file byte for byte through file channels into temp-db-exports,
            // then passes the copy's path and the database path to ZipExtractor.packFile.
            try {
                val session = SessionManager.getInstance().account ?: return false

                Environment.getExternalStorageDirectory().setWritable(true)
                ApplicationSingleton.instance.getExternalFilesDir("temp-db-exports")?.let {
                    if(!it.exists()) it.mkdirs()
                    val databaseFile    = ApplicationSingleton.instance.getDatabasePath("RallavikChatEncrypt.db")
                    val exportFile      = File(it.absolutePath, BackupUtils.toBackupName(session.jid.bareJidString))

                    val source          = FileInputStream(databaseFile).channel
                    val dest            = FileOutputStream(exportFile).channel

                    dest.transferFrom(source, 0, source.size())
                    source.close()
                    dest.close()

                    ZipExtractor.packFile(exportFile.absolutePath, databaseFile.absolutePath)
                    return true
                }
            } catch (e: Exception) {
                e.message?.let {
                    Logger.e(it)
                }
            }
            return false
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun requestCameraPermission(activity: Activity) {
            // Framework call available from API 23; the result reaches the activity's
            // onRequestPermissionsResult under request code 16.
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 16)
        }

        fun hasCameraPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        fun requestMissingPermissions(activity: Activity) {
            // Asks only for the permissions not yet granted, in one request under code 1; nothing
            // happens when all four are already held.
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            val manage = ArrayList<String>()
            for (permission in permissions) {
                if (!hasPermission(permission)) {
                    manage.add(permission)
                }
            }
            if (manage.size > 0) {
                val missingPermissions = Array(manage.size) { "" }
                manage.toArray(missingPermissions)

                ActivityCompat.requestPermissions(activity, missingPermissions, 1)
            }
        }

        private fun hasPermission(p: String): Boolean {
            return ContextCompat.checkSelfPermission(ApplicationSingleton.instance, p) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Created once at class load. Stage, media and push are reached through their getters, and
         * logQueue directly.
         */
        private val stageQueue = TaskQueue("stageQueue")
        private val mediaQueue = TaskQueue("mediaQueue")
        private val pushQueue  = TaskQueue("pushQueue")
        val logQueue           = TaskQueue("logQueue")

        /**
         * time is in seconds. −1 or less → not available; 0 → the literal 'Disponible'; under 60 →
         * seconds; under an hour → mm:ss; otherwise the hour field only. Formatting uses a UTC
         * date so the value reads as a duration, but the hour field wraps at 24, e.g. 90,000 s →
         * '01'. The text fills the lastconnectionTime pattern together with the unit string.
         */
        fun formatLastSeen(time: Long): String {
            val strLastSeenFmt = ApplicationSingleton.instance.getString(R.string.lastconnectionTime)

			if (time <= -1) {
				val notAvailable = ApplicationSingleton.instance.getString(R.string.notAvailable)
				return notAvailable

			} else if (time.toInt() == 0) {
				return "Disponible"

			}

            val utc = TimeZone.getTimeZone("UTC")

            if (time <= 59) {
                val simpleDateFormat = SimpleDateFormat("ss", Locale.US)
                simpleDateFormat.timeZone = utc

                val strTime = simpleDateFormat.format(Date(time * 1000))
                return String.format(
                    strLastSeenFmt,
                    strTime,
                    ApplicationSingleton.instance.getString(R.string.secondLastConnection))

            } else if (60 <= time && 3600 > time) {
                val simpleDateFormat = SimpleDateFormat("mm:ss", Locale.US)
                simpleDateFormat.timeZone = utc

                val strTime = simpleDateFormat.format(Date(time * 1000))
                return String.format(
                    strLastSeenFmt,
                    strTime,
                    ApplicationSingleton.instance.getString(R.string.minuteLastConnection))

			} else {
				val simpleDateFormat = SimpleDateFormat("HH", Locale.US)
				simpleDateFormat.timeZone = utc

				val strTime = simpleDateFormat.format(Date(time * 1000))
				return String.format(
					strLastSeenFmt,
					strTime,
					ApplicationSingleton.instance.getString(R.string.hoursLastConnection))
			}
        }
    }

    /**
     * The same helpers under the names other callers give them (ChatUtils.FileUtils.*).
     */
    object FileUtils {
        /** A new chat's sync and last message dates: now on the synced clock. */
        @JvmStatic
        fun getLastSyncDate(): Long = SyncedClock.getInstance().getCurrentTime()

        /**
         * String form of the synced clock, while getLastSyncDate returns the same clock as a Long.
         */
        @JvmStatic
        fun getLastMessageDate(): String = Helpers.getCurrentTimestamp()

        /** Today's log file, written by logMessage. */
        @JvmStatic
        val logFileName: String
            get() = DateFormat.format("yyyy-MM-dd", Date()).toString() + "-logs_chat.txt"

        @JvmStatic
        fun formatLifetime(seconds: Int): String = Helpers.formatRelativeTime(seconds)

        @JvmStatic
        fun isInternetAvailable(): Boolean = Helpers.isNetworkConnected()

        @JvmStatic
        fun dpToPx(dp: Float, context: Context): Int = Helpers.dpToPx(dp, context)

        /**
         * Throws when the main handler is missing, as removeCallbacks does.
         */
        @JvmStatic
        fun cancelRunOnUIThread(runnable: Runnable) = Helpers.removeCallbacks(runnable)

        /**
         * Java callers must pass delay here; only Helpers.postDelayedOnMainThread has the
         * one-argument overload.
         */
        @JvmStatic
        fun runOnUIThread(runnable: Runnable, delay: Long) = Helpers.postDelayedOnMainThread(runnable, delay)

        @JvmStatic
        fun getStatusMessage(state: TransferState): Int = Helpers.getBackupStatusString(state)

        @JvmStatic
        fun getLastBackupTime(): String = Helpers.getLastBackupText()

        /** Packs the database for the backup upload; false when that cannot be done. */
        @JvmStatic
        fun isBackupAllowed(): Boolean = Helpers.exportDatabase()

        /**
         * Cancels and re-enqueues the periodic backup through scheduleBackup.
         */
        @JvmStatic
        fun rescheduleAutoBackup() = Helpers.scheduleBackup()

        @JvmStatic
        fun isAirplaneModeOn(): Boolean = Helpers.isAirplaneModeOn()

        @JvmStatic
        fun setWallpaperFile(path: String) = Helpers.saveWallpaper(path)
    }
}
