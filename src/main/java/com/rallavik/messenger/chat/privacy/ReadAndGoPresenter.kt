/*
 * Presenter for a screen that shows one received message and then lets it be deleted. loadMessage
 * subscribes to the message by id while online and stores the first non-null result; showMessage
 * picks a fragment or opens the player from its type. attachView then triggers renderMessage,
 * which fills the attached view, marks the message delivered and starts downloads for media with
 * no local path. Download result events, received only between resume and pause, re-run
 * renderMessage for the matching id. The selfDestruct flag is shared by these paths and decides
 * whether releaseMessage deletes the message.
 */
package com.rallavik.messenger.chat.privacy

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.MessageManager
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The owning lifecycle's resume and pause events drive event bus registration, so download results
 * only arrive while the screen is in front.
 */
class ReadAndGoPresenter : BasePresenter<ReadAndGoView>(), LifecycleObserver {

    /**
     * Null until loadMessage's subscription delivers a message, and cleared again by
     * releaseMessage or discardMessage, which lets loadMessage subscribe anew.
     */
    private var message: ChatMessage? = null
    /**
     * Receives all content rendering, while screen-level actions such as the player, progress and
     * closing go to the base view.
     */
    private var attachmentView: AttachmentView? = null
    /**
     * Starts true and stays true until a media branch finds no local file; releaseMessage deletes
     * nothing while it is false.
     */
    private var selfDestruct : Boolean = true


    companion object {
        /**
         * One shared presenter, so message and selfDestruct survive between callers of getInstance
         * until released.
         */
        @JvmField val instance = ReadAndGoPresenter()

        fun getInstance() = instance
    }

    private fun renderMessage() {

        // Returns at once when no message or type is held, for example if attachView runs before
        // loading finishes; unknown types render nothing.
        when (message?.messageType ?: return) {

            "text" -> message?.let {
                val body = it.body
                if (body != null) {
                    message?.let { message ->
                        MessageManager.getInstance().markAsDelivered(message)
                    }
                    attachmentView?.showText(body)
                }
            }

            "image" -> message?.let {

                it.getAttachment { media ->

                    if (media != null) {

                        val mediaPath = media.localPath
                        // An empty local path means the media is not on the device yet. The flag
                        // is cleared so a release during the download keeps the message. The
                        // download callback is empty because the result comes back through
                        // OnDownloadMediaResult, which re-runs this method.
                        if (mediaPath.isEmpty()) {
                            updateFlag(0xBEF0)

                            message?.let { message ->
                                MediaDownloader.getInstance().downloadMedia(
                                    message.id,
                                    message.messageType,
                                    media.filename
                                ) { _, _ ->

                                }
                            }
                            // Images hide the loading indicator straight after the download
                            // starts, while audio shows it instead.
                            attachmentView?.hideLoading()
                        } else {

                            updateFlag(0xCAFE)
                            message?.let {message ->
                                MessageManager.getInstance().markAsDelivered(message)
                            }

                            attachmentView?.showAttachment(media)
                        }
                    }
                }
            }

            "video" -> message?.let {
                it.getAttachment { media ->

                    if (media != null) {
                        val mediaPath = media.localPath
                        // Video with no local file does nothing here; showMessage starts its
                        // download, and a later re-render reaches this branch once the file is
                        // local.
                        if (mediaPath.isNotEmpty()) {
                            selfDestruct = true
                            val item = Attachment.convertExtrasToMedia(media.extraParams)

                            // The watermark flag is true only when the parsed media extras carry
                            // exactly 1.
                            view?.openPlayer(
                                mediaPath,
                                media.key,
                                1 == item.watermark
                            )

                            message?.let { message ->
                                MessageManager.getInstance().markAsDelivered(message)
                            }
                        }
                    }
                }
            }

            "audio" -> message?.let {
                it.getAttachment { media ->

                    if (media != null) {
                        val mediaPath = media.localPath
                        // Same download path as images, except the loading indicator stays visible
                        // until a re-render finds the file.
                        if (mediaPath.isEmpty()) {
                            updateFlag(0xBEF0)

                            attachmentView?.showLoading()

                            message?.let { message ->
                                MediaDownloader.getInstance().downloadMedia(
                                    message.id,
                                    message.messageType,
                                    media.filename
                                ) { _, _ ->

                                }
                            }
                        } else {

                            updateFlag(0xCAFE)
                            attachmentView?.hideLoading()

                            val file = File(mediaPath)
                            val key = media.key

                            message?.let { message ->
                                MessageManager.getInstance().markAsDelivered(message)
                            }

                            // The message is already marked delivered, but the file is only shown
                            // when it exists and a non-empty key is present.
                            if (file.exists() && key.isNotEmpty()) {
                                attachmentView?.showFile(file, key)
                            }
                        }
                    }
                }
            }

            "contact" -> message?.let {
                // Contacts and locations need no download, so they are shown and marked delivered
                // whenever an attachment exists.
                it.getAttachment { media ->

                    if (media != null) {

                        message?.let { message ->
                            MessageManager.getInstance().markAsDelivered(message)
                        }

                        attachmentView?.showAttachment(media)
                    }
                }
            }

            "location" -> message?.let {
                it.getAttachment { media ->
                    if (media != null) {
                        message?.let { message ->
                            MessageManager.getInstance().markAsDelivered(message)
                        }

                        attachmentView?.showAttachment(media)
                    }
                }
            }
        }
    }

    fun releaseMessage(){
        // When selfDestruct is false, nothing is deleted and message stays set, so the screen can
        // still be re-rendered after the download.
        if (message != null && selfDestruct) {
            ChatRepository.getInstance().deleteMessage(message!!)
            message = null
        }
    }

    fun notifyError() {
        view?.closeScreen()
    }

    fun discardMessage() {
        // Deletes the read message as releaseMessage does when the screen is destroyed, then drops
        // the reference.
        message?.let { message ->
            MessageManager.getInstance().updateStoredMessage(message,false, false)
            // The stored message is updated first, then the screen is asked to close, then release
            // runs under the selfDestruct rule. The reference is dropped afterwards even if
            // release kept the message.
            notifyError()
            releaseMessage()
            this.message = null
        }
    }

    fun showLocation() {
        message?.let {
            it.getAttachment { media ->
                if (media != null) {
                    // Builds the location from the attachment's extras and hands it to the base
                    // view to open.
                    val location = Attachment.convertExtrasToLocation(media.extraParams)
                    view?.openLocation(location)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadImageResult(imageResult: OnDownloadMediaResult) {

        // Events for other messages are ignored. For the current one, a re-render whose attachment
        // now reports a local path takes the shown branch, which sets selfDestruct back to true.
        if (message?.id == imageResult.messageId) {
            renderMessage()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerEventBus() {
        // EventBus throws if an object registers twice, so repeated resumes check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unRegisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    fun loadMessage(messageId: String) {

        // When offline, only the dialog is shown; no subscription is made and message stays as it
        // was.
        if (ChatUtils.helpers.isNetworkConnected()) {
            // While a message is held, further calls are ignored whatever id they pass.
            if (null == message) {
                ChatRepository.getInstance().subscribeToMessage(messageId) { chatMessage ->

                    if (chatMessage != null) {
                        message = chatMessage
                        view?.hideProgress()

                        // This only chooses the layout or opens the player; fragment content is
                        // filled in later by renderMessage once attachView supplies a view.
                        showMessage(message = chatMessage)
                    } else {
                        notifyError()
                    }
                }
            }
        } else {
            view?.showNoConnectionDialog()
        }
    }

    private fun showMessage(message: ChatMessage) {

        when (message.messageType ?: return) {
            "text" -> view?.showTextFragment()

            "image" -> {

                message.getAttachment { media ->

                    if (media != null) {

                        val item = Attachment.convertExtrasToMedia(media.extraParams)
                        val mediaCaption = item.text

                        // A non-empty caption in the media extras selects the combined
                        // image-and-text layout; an empty one selects the image-only layout.
                        if (mediaCaption.isNotEmpty()) {
                            view?.showImageAndTextFragment()
                        } else {
                            view?.showImageFragment()
                        }
                    }
                }
            }

            "video" -> {
                message.getAttachment { media ->

                    if (media != null) {
                        val mediaPath = media.localPath

                        if (mediaPath.isNotEmpty()) {
                            // A local video opens the player at once and is marked delivered, so
                            // it may be deleted on release.
                            selfDestruct = true

                            val item = Attachment.convertExtrasToMedia(media.extraParams)

                            view?.openPlayer(
                                mediaPath,
                                media.key,
                                1 == item.watermark
                            )

                            MessageManager.getInstance().markAsDelivered(message)

                        } else {
                            // A missing video keeps the message on release and starts the
                            // download. The resulting event re-runs renderMessage, whose video
                            // branch opens the player once the file is local.
                            selfDestruct = false
                            view?.hideProgress()

                            MediaDownloader.getInstance().downloadMedia(
                                message.id,
                                message.messageType,
                                media.filename
                            ) { _, _ ->

                            }
                        }
                    }
                }
            }

            "contact" -> view?.showContactFragment()

            "location" -> view?.showLocationFragment()

            "audio" -> view?.showAudioFragment()

            else -> {
            }
        }
    }

    /**
     * Rendering starts immediately, so a view attached after the message has loaded shows content
     * at once.
     */
    fun attachView(view: AttachmentView) {
        attachmentView = view
        renderMessage()
    }

    // 0xBEF0: media not yet on the device, keep the message; 0xCAFE: media shown, message may be destroyed
    fun updateFlag(flag : Int) {
        // Any value other than the two handled ones leaves selfDestruct unchanged.
        when(flag){
            0xBEF0 -> selfDestruct = false
            0xCAFE -> selfDestruct = true
            else -> {}
        }
    }
}
