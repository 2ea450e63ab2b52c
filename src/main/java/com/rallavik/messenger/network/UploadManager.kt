package com.rallavik.messenger.network

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.ObjectMetadata
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * This is a process-wide singleton. Both maps are keyed by the transfer id that TransferUtility
 * assigns. A message id stays mapped until its transfer completes, fails, is canceled or errors.
 */
class UploadManager private constructor() {
    /**
     * Message ids by transfer id
     */
    private val messageIds = HashMap<Int, String>()

    /**
     * Result listeners by transfer id
     */
    private var listeners = HashMap<Int, ResultCallback?>()

    /**
     * Message ids whose upload is queued but not yet registered by transfer id
     */
    private val pendingIds = HashSet<String>()

    /** Stops the transfer service once no upload is mapped or waiting to be; callers hold this lock. */
    private fun stopTransferServiceIfIdle() {
        if (messageIds.isEmpty() && pendingIds.isEmpty()) ApplicationSingleton.getInstance().stopTransferService()
    }

    /**
     * Transfer progress listener to watch upload status
     */
    private val transferListener: TransferListener = object : TransferListener {
        /**
         * onStateChanged helps us to recognize upload result. If upload is completed, write final code result to the caller
         * @param id id of the uploaded file
         * @param state current progress state of the transferring file
         */
        override fun onStateChanged(id: Int, state: TransferState) {
            // A terminal state reports only while the message id is still mapped. It then unmaps
            // the id, so the result happens once per transfer; the service stops with the last upload.
            synchronized(this@UploadManager) { when (state) {
                TransferState.IN_PROGRESS -> {
                }
                TransferState.FAILED -> {
                    if (messageIds[id] != null) {
                        listeners[id]?.onPairResult(messageIds[id]!!, "Upload Failed")
                        messageIds.remove(id)
                        stopTransferServiceIfIdle()
                    }
                    listeners.remove(id)
                }
                TransferState.COMPLETED -> {
                    if (messageIds[id] != null) {
                        listeners[id]?.onMessageResult(messageIds[id]!!)
                        messageIds.remove(id)
                        stopTransferServiceIfIdle()
                    }
                    listeners.remove(id)
                }
                TransferState.CANCELED -> {
                    if (messageIds[id] != null) {
                        listeners[id]?.onPairResult(messageIds[id]!!, "Upload Failed")
                        messageIds.remove(id)
                        stopTransferServiceIfIdle()
                    }
                    listeners.remove(id)
                }
                // Waiting for the network stops the transfer service but keeps both map entries,
                // so a later COMPLETED, FAILED or CANCELED still reports.
                TransferState.PENDING_NETWORK_DISCONNECT -> ApplicationSingleton.getInstance().stopTransferService()
                else -> {
                }
            } }
        }

        /**
         * onProgressChanged lets us get current upload percentage
         * @param id id of the uploaded file
         * @param bytesCurrent sent bytes count
         * @param bytesTotal file size in bytes
         */
        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
            // Division is done in Double. For example, 750 of 1000 bytes gives 75, and 0 of 0
            // gives NaN, which toInt turns into 0.
            val percent = (bytesCurrent.toDouble() / bytesTotal * 100).toInt()
            // Progress is reported only while the message id is mapped, so nothing arrives after a
            // terminal state.
            synchronized(this@UploadManager) { if (messageIds[id] != null) listeners[id]?.onCodeResult(percent, messageIds[id]!!) }
        }

        /**
         * Reports the error that occurred during the upload to the listener
         * @param id file id
         * @param ex exception
         */
        override fun onError(id: Int, ex: Exception) {
            Logger.e("" + ex)
            synchronized(this@UploadManager) {
            if (messageIds[id] != null) {
                listeners[id]?.onPairResult(messageIds[id]!!, ex.toString())
                messageIds.remove(id)
                stopTransferServiceIfIdle()
            }
            listeners.remove(id)
            }
        }
    }

    /**
     * Uploads the file unless an upload for the same id is already running; the result is reported to the listener
     * @param id message id
     * @param fileToUpload file to upload
     * @param listener listener to get upload result after it is completed
     */
    fun upload(id: String, fileToUpload: File, listener: ResultCallback) {
        // Message ids registered by the coroutine below, or still waiting for it, count as running.
        if (synchronized(this) { !messageIds.containsValue(id) && pendingIds.add(id) }) { // avoid multiple uploads of the same file
            // The transfer service starts before the upload is queued. It is stopped when the
            // last upload reaches a terminal state or reports an error.
            ApplicationSingleton.getInstance().startTransferService(true)
            GlobalScope.launch {
                val transferUtility: TransferUtility = ChatUtils.createTransferUtility(ApplicationSingleton.getInstance())
                try {
                    // The key is the file's own name, so files with the same name share one key.
                    val observer = synchronized(this@UploadManager) {
                        transferUtility.upload("example-media-bucket", fileToUpload.name, fileToUpload, ObjectMetadata(), null, transferListener).also {
                            listeners[it.id] = listener
                            messageIds[it.id] = id
                            pendingIds.remove(id)
                        }
                    }
                    // transfer details, built but not passed on
                    val transferDetails = HashMap<String, String>()
                    transferDetails["transfer_id"] = observer.id.toString()
                    transferDetails["transfer_key"] = observer.key
                } catch (e: java.lang.IllegalArgumentException) {
                    e.message?.let { Logger.e(it) }
                    synchronized(this@UploadManager) {
                        pendingIds.remove(id)
                        stopTransferServiceIfIdle()
                    }
                    Handler(Looper.getMainLooper()).post { listener.onPairResult(id, e.toString()) }
                }
            }
        }
    }

    companion object {
        /**
         * UploadManager singleton instance
         */
        private val instance = UploadManager()

        /**
         * Getter for the file uploader instance to use below processes from outside of this class
         * @return singleton instance
         */
        fun getInstance(): UploadManager {
            return instance
        }
    }
}
