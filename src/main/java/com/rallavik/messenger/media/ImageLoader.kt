/*
 * Shows a message's image in an ImageView: showThumbnail decodes the Base64 thumbnail held in the
 * attachment, while showFullImage decrypts the local file with the attachment key and decodes
 * that. Both get the attachment through a callback and post each view update from it to the main
 * looper, so the callback may run on any thread. The placeholder for a message without a thumbnail
 * is set directly, so callers must be on the main thread. Images of messages with selfDestruction
 * above zero are blurred until isRevealed is true.
 */
package com.rallavik.messenger.media

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import java.io.File
import java.io.IOException
import java.util.HashMap
import javax.crypto.BadPaddingException
import org.json.JSONException

class ImageLoader {

    init {
        val imageCache: MutableMap<String, String> = HashMap(40)
    }

    /**
     * A null attachment gets the broken-image placeholder, while an empty thumbnail string leaves
     * the view unchanged.
     */
    fun showThumbnail(imageView: ImageView, chatMessage: ChatMessage, isRevealed: Boolean) {
        if (chatMessage.isThumbnailAvailable()) {
            try {
                chatMessage.getAttachment {
                    if (it == null) {
                        Handler(Looper.getMainLooper()).post {
                            imageView.setImageResource(R.drawable.image_broken_variant)
                        }
                    } else {
                        if (it.thumbnail.isNotEmpty()) {
                            // Base64.DEFAULT decoding turns the stored thumbnail string into raw
                            // image bytes, which BitmapFactory then decodes in full.
                            val base64Encoded = Base64.decode(it.thumbnail, Base64.DEFAULT)
                            val decoded = BitmapFactory.decodeByteArray(base64Encoded, 0, base64Encoded.count())
                            // Self-destructing messages stay blurred until revealed
                            if (chatMessage.selfDestruction > 0 && !isRevealed) {
                                val blurred = ChatUtils.blurBitmap(decoded, 1f, 30)
                                Handler(Looper.getMainLooper()).post {
                                    imageView.setImageBitmap(blurred)
                                }
                            } else {
                                Handler(Looper.getMainLooper()).post {
                                    imageView.setImageBitmap(decoded)
                                }
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // The JSONException comes from the getAttachment call and is only printed; the
                // view keeps whatever it showed before.
                e.printStackTrace()
            }

        } else {
            imageView.setImageResource(R.drawable.image_broken_variant)
        }

    }

    /**
     * Also gated on isThumbnailAvailable, and leaves the view unchanged for a null attachment or
     * an empty localPath.
     */
    fun showFullImage(imageView: ImageView, chatMessage: ChatMessage, isRevealed: Boolean) {
        if (chatMessage.isThumbnailAvailable()) {
            try {
                chatMessage.getAttachment {
                    if (it != null) {
                        if (it.localPath.isNotEmpty()) {
                            System.gc()
                            try {
                                // The whole file is decrypted into memory before decoding, so the
                                // decrypted bytes and the full bitmap exist at the same time.
                                val decoded = CryptoHelper.decryptFile(File(it.localPath), it.key)
                                val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.count())
                                // Self-destructing messages stay blurred until revealed
                                if (chatMessage.selfDestruction > 0 && !isRevealed) {
                                    val blurred = ChatUtils.blurBitmap(bitmap, 1f, 30)
                                    Handler(Looper.getMainLooper()).post {
                                        imageView.setImageBitmap(blurred)
                                    }

                                } else {
                                    Handler(Looper.getMainLooper()).post {
                                        imageView.setImageBitmap(bitmap)
                                    }

                                }
                            } catch (e: BadPaddingException) {
                                // A padding failure during decryption shows the placeholder, while
                                // an IOException below only logs and leaves the current image in
                                // place.
                                e.printStackTrace()
                                Handler(Looper.getMainLooper()).post {
                                    imageView.setImageResource(R.drawable.image_broken_variant)
                                }
                            } catch (e: IOException) {
                                // Passes the message id and attachment filename to Logger.e before
                                // printing the trace.
                                Logger.e("Bad_Decrypt ${chatMessage.id} attachment ${it.filename}")
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            imageView.setImageResource(R.drawable.image_broken_variant)
        }

    }

    companion object {
        val instance = ImageLoader()

        /**
         * Renamed for the JVM because the getter of the instance property already has the
         * signature getInstance(); Java callers use sharedInstance().
         */
        @JvmName("sharedInstance")
        fun getInstance(): ImageLoader = instance
    }
}
