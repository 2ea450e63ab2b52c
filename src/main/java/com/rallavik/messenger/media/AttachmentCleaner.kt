/*
 * Removes the stored files of audio, image and video messages: deleteAttachments gets the
 * attachment through a callback, then a background coroutine deletes the local file and, if asked,
 * the object with the same filename in a fixed S3 bucket. Callers share the one instance in the
 * companion object.
 */
package com.rallavik.messenger.media

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.DeleteObjectRequest
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.utils.ChatUtils
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AttachmentCleaner {



    /**
     * A missing file is a no-op, and the Boolean from delete() is dropped, so a failed delete is
     * not reported.
     */
    private fun deleteLocalFile(localPath: String) {
        val file = File(localPath)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Errors are printed and swallowed. The service exception is caught first because it
     * subclasses the client exception; it means S3 answered with an error.
     */
    private fun deleteRemoteObject(filename: String) {
        try {
            val s3Client: AmazonS3Client? = ChatUtils.getOrCreateS3Client()
            s3Client?.deleteObject(DeleteObjectRequest("example-attachments", filename))
        } catch (ase: AmazonServiceException) {
            println("Caught an AmazonServiceException.")
            println("Error Message:    " + ase.message)
            println("HTTP Status Code: " + ase.statusCode)
            println("AWS Error Code:   " + ase.errorCode)
            println("Error Type:       " + ase.errorType)
            println("Request ID:       " + ase.requestId)
        } catch (ace: AmazonClientException) {
            println("Caught an AmazonClientException.")
            println("Error Message: " + ace.message)
        }
    }

    /**
     * Other message types and a null attachment are ignored. GlobalScope is not tied to any
     * lifecycle, so this returns before the files are gone.
     */
    fun deleteAttachments(chatMessage: ChatMessage, deleteRemote: Boolean) {
        when (chatMessage.messageType) {
            "audio", "image", "video" -> {
                chatMessage.getAttachment { attachment ->
                    attachment?.let {
                        GlobalScope.launch {
                            deleteLocalFile(attachment.localPath)
                            if (deleteRemote) {
                                deleteRemoteObject(attachment.filename)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        val instance = AttachmentCleaner()
    }
}
