/*
 * Decrypts an encrypted audio attachment into a temporary file and plays it through the shared
 * AudioController. It does nothing for a null attachment, a missing local file or an empty key.
 * Bad padding and I/O failures are only printed, and playback then does not start.
 */
package com.rallavik.messenger.chat.presentation.activities

import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.crypto.CryptoHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.BadPaddingException

internal object DecryptAndPlayAudio : (Attachment?) -> Unit {
    override fun invoke(attachment: Attachment?) {
        decryptAndPlay(attachment)
    }

    private fun decryptAndPlay(attachment: Attachment?) {
        attachment?.also {
            val attachmentFile = File(attachment.localPath)
            val key = attachment.key
            if (attachmentFile.exists() && key.isNotEmpty()) {
                try {
                    val decryptedData =
                        CryptoHelper.decryptFile(attachmentFile, key)
                    // A null suffix makes createTempFile use .tmp, and the file goes into the
                    // default temporary directory.
                    val audioFile = File.createTempFile("audio", null)
                    FileOutputStream(audioFile.absolutePath).use { fos ->
                        fos.write(
                            decryptedData
                        )
                        fos.close()
                    }
                    AudioController.preparePlayer(audioFile)
                    // The prepared player holds the file open, so the plaintext copy goes now.
                    audioFile.delete()
                    // Playback starts only after the player has been prepared and the plaintext
                    // copy has been deleted.
                    AudioController.startPlayback()
                } catch (e: BadPaddingException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
