/*
 * Shows one self-destructing message. It follows the message in the chat repository, decrypts or
 * fetches the content according to its type, passes the content to the MediaPreviewView,
 * acknowledges receipt and runs a countdown. bindToChat must run first, because it sets chatId,
 * which watchForDeletion subscribes with and onMessagesDeleted compares against. Each repository
 * update replaces currentMessage, which the countdown reads on every tick, and startCountdown and
 * restartTimer share the single timer field. The view closes when the message becomes null, when
 * its body becomes "DELETED", or when its id appears in a deletion list.
 */
package com.rallavik.messenger.presentation.presenters

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.chat.view.MediaPreviewView
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.MessageManager
import java.io.File
import java.io.IOException
import javax.crypto.BadPaddingException

class SecretsPresenter : BasePresenter<MediaPreviewView>(), LifecycleObserver {
    /**
     * Latest message from the repository subscription; it is null until the first update and is
     * read again by the timer on each tick.
     */
    private var currentMessage: ChatMessage? = null
    private var timer: CountDownTimer? = null
    /**
     * Empty until bindToChat sets it.
     */
    private var chatId: String = ""

    /**
     * Subscribes separately from bindToChat and closes the view once the message body is the
     * literal "DELETED". If called before bindToChat, it subscribes with the empty chatId.
     */
    fun watchForDeletion()
    {
        ChatRepository.getInstance().subscribeToMessage(chatId) { message ->
            if(message != null && message.body == "DELETED")
            {
                view?.close()
            }
        }
    }

    fun bindToChat(id: String)
    {
        this.chatId = id
        // Each time this callback runs, it overwrites currentMessage and runs the type dispatch
        // again, so every update decrypts and acknowledges again. A null message closes the view,
        // and message types other than image, video and location do nothing.
        ChatRepository.getInstance().subscribeToMessage(id) { message ->
            currentMessage = message
            if (message != null)
            {
                when (message.messageType) {
                    "image" -> {
                        message.getAttachment { attachment ->
                            val media = attachment?.extraParams?.let { Attachment.convertExtrasToMedia(it) }
                            if (attachment != null) {
                                val encryptedFileLocation = File(attachment.localPath)
                                val key = attachment.key
                                // Decryption needs both the local encrypted file and a non-empty
                                // key. If either is missing, or if decryption throws
                                // BadPaddingException or IOException, the view shows a loading
                                // error instead; other exception types are not caught here.
                                if (encryptedFileLocation.exists() && key.isNotEmpty()) {
                                    try {
                                        val decryptedFile: ByteArray = CryptoHelper.decryptFile(encryptedFileLocation, key)
                                        view?.showFileBytes(decryptedFile, media?.text ?: "")

                                        currentMessage?.let {
                                            // Delivery is marked and the receipt ack is sent only
                                            // after the content has been decrypted and passed to
                                            // the view.
                                            MessageManager.getInstance().markAsDelivered(it)
                                            MessageManager.getInstance().sendReceivedAck(it)

                                            // Posted to the main looper, where the countdown starts
                                            // from what getSelfDestructionDelay returns.
                                            Handler(Looper.getMainLooper()).post {
                                                startCountdown(ChatRepository.getInstance().getSelfDestructionDelay(it))
                                            }
                                        }
                                    } catch (e: BadPaddingException) {
                                        e.printStackTrace()
                                        view?.showLoadingError()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        view?.showLoadingError()
                                    }
                                } else {
                                    view?.showLoadingError()
                                }
                            } else {
                                view?.showLoadingError()
                            }
                        }
                    }

                    "video" -> {
                        // The attachment is read through currentMessage rather than the callback's
                        // message, and the decrypted bytes go to showImageBytes. Unlike the image
                        // and location branches, this branch starts no countdown.
                        currentMessage?.getAttachment { attachment ->
                            if (attachment != null) {
                                val encryptedFileLocation = File(attachment.localPath)
                                val key = attachment.key
                                if (encryptedFileLocation.exists() && key.isNotEmpty()) {
                                    try {
                                        val decryptedFile: ByteArray = CryptoHelper.decryptFile(encryptedFileLocation, key)

                                        view?.showImageBytes(decryptedFile)

                                        currentMessage?.let {
                                            MessageManager.getInstance()
                                                .markAsDelivered(it)
                                            MessageManager.getInstance()
                                                .sendReceivedAck(it)
                                        }
                                    } catch (e: BadPaddingException) {
                                        e.printStackTrace()
                                        view?.showLoadingError()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        view?.showLoadingError()
                                    }
                                } else {
                                    view?.showLoadingError()
                                }
                            } else {
                                view?.showLoadingError()
                            }
                        }
                    }

                    "location" -> {
                        // A missing attachment or missing extra params leaves the view unchanged,
                        // with no error shown.
                        message.getAttachment { attachment ->
                            if (attachment != null) {
                                val extraParams = attachment.extraParams
                                if (extraParams != null) {
                                    val latLng = Attachment.convertExtrasToLocation(extraParams)
                                    // The coordinates are narrowed to Float for the API call. The
                                    // callback skips only showBitmap when the bitmap is null; it
                                    // still marks delivery, sends the ack and starts the
                                    // countdown.
                                    ApiManager.getInstance().getLocation(latLng.latitude.toFloat(), latLng.longitude.toFloat(),
                                        { bitmap ->
                                            if (bitmap != null) {
                                                view?.showBitmap(bitmap)
                                            }

                                            currentMessage?.let {
                                                MessageManager.getInstance()
                                                    .markAsDelivered(it)
                                                MessageManager.getInstance()
                                                    .sendReceivedAck(it)

                                                // Posted to the main looper, as in the image branch,
                                                // so the CountDownTimer is created there.
                                                Handler(Looper.getMainLooper()).post {
                                                    startCountdown(ChatRepository.getInstance()
                                                        .getSelfDestructionDelay(it))
                                                }
                                            }
                                        })
                                }
                            }
                        }
                    }
                }
            }
            else{
                view?.close()
            }
        }
    }

    /**
     * Does nothing when no message is bound. The view's progress is set from the message's
     * selfDestruction value, while the timer's length comes from millisInFuture, which both
     * callers take from getSelfDestructionDelay.
     */
    private fun startCountdown(millisInFuture: Int)
    {
        currentMessage?.also {
            val selfDestructionDelay = it.selfDestruction
            view?.setProgress2(selfDestructionDelay)
            restartTimer(millisInFuture.toLong())
        }
    }

    private fun restartTimer(milisFuture: Long)
    {
        try {
            // Cancelling first means only one timer updates the view when the countdown restarts;
            // any exception thrown by cancel is logged and ignored.
            timer?.cancel()
        } catch (e: Exception) {
            Log.i("TAG", "ERROR ${e.cause}")
        }

        // Ticks every 1000 ms for a total of milisFuture milliseconds.
        timer = object : CountDownTimer(milisFuture, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                currentMessage?.also {
                    val selfDestructionDelay = it.selfDestruction
                    // g is selfDestruction minus the whole seconds remaining, and integer division
                    // truncates: with selfDestruction 10 and 7400 ms left, 7400/1000 gives 7, so g
                    // is 3. g is passed with the clock text formatted from the remaining
                    // milliseconds.
                    val g = selfDestructionDelay - millisUntilFinished / 1000
                    view?.showDownloadProgress(ChatUtils.formatClock(millisUntilFinished), g.toInt())
                }
            }

            override fun onFinish() {

            }
        }
        timer?.start()
    }

    /**
     * Closes the view when any id in the list equals chatId. Each duplicate match calls close
     * again, and an empty list does nothing.
     */
    fun onMessagesDeleted(messages: ArrayList<String>) {
        messages.forEach { message ->
            if (message == chatId) {
                view?.close()
            }
        }
    }
}
