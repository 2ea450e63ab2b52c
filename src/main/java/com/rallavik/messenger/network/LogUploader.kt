package com.rallavik.messenger.network

import android.content.Context
import android.os.AsyncTask
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import java.io.File

/**
 * Use one instance per upload. The key is fixed at construction, and the listener is dropped after
 * completion, so a reused instance reports nothing.
 */
class LogUploader(context: Context,
                   listener: ResultCallback) : AsyncTask<File?, Int?, Void?>(), TransferListener {
    /** TransferListener.onProgressChanged() needs this listener, watch result and return a final result to the caller */
    private var listener: ResultCallback? = listener

    /**
     * Transfer utility for sending the log file to cloud server
     */
    private val transferUtility: TransferUtility? = ChatUtils.createTransferUtility(context)

    /**
     * Filename that will be uploaded to server
     */
    private var fileName: String = ""

    override fun doInBackground(vararg fileToUpload: File?): Void? {
        // Only the first file argument is uploaded. Its key is the generated name, not the file's
        // own name.
        val observer = transferUtility?.upload("example-media-bucket", fileName, fileToUpload[0])
        observer?.setTransferListener(this)
        return null
    }

    /**
     * Only completion is reported to the caller; it is also detected in onProgressChanged
     * @param id id of the uploaded file
     * @param state current progress state of the transferring file
     */
    override fun onStateChanged(id: Int, state: TransferState) {
        when (state) {
            TransferState.WAITING,
            TransferState.IN_PROGRESS,
            TransferState.CANCELED -> {
            }
            TransferState.COMPLETED -> {
                listener?.onMessageResult(fileName)
                listener = null
            }
            else -> {
            }
        }
    }

    /**
     * onProgressChanged lets us get current upload percentage
     * @param id id of the uploaded file
     * @param bytesCurrent sent bytes count
     * @param bytesTotal file size in bytes
     */
    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        // For example, 512 of 2048 bytes gives 25. A transfer of 0 of 0 bytes gives NaN, which
        // toInt turns into 0.
        val percent = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
        // Exactly 100 reports completion once and clears the listener, so later progress or
        // onError calls reach no one.
        if (percent != 100) listener?.onCodeResult(percent, fileName)
        else {
            listener?.onMessageResult(fileName) // upload is completed, declare its done
            listener = null
        }
    }

    /**
     * Reports the error that occurred during the upload to the listener
     * @param id file id
     * @param ex exception
     */
    override fun onError(id: Int, ex: Exception) {
        listener?.onPairResult(fileName, ex.toString())
    }

    companion object {
        private val TAG: String = LogUploader::class.java.simpleName
    }

    /**
     * Upload key: a generated id with a .txt extension
     */
    init {
        // The key becomes a generated id followed by ".txt".
        fileName += BackupUtils.generateUuid() + ".txt"
    }
}
