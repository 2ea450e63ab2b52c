/*
 * Shows a dialog's media messages full screen in a swipeable pager, with options to delete media,
 * open a grid or play video. Launcher.start passes three extras, and onCreate reads them and
 * builds a FullScreenPresenter, which hands a MessageView back through onResult. The presenter
 * then calls showMessageList to fill the pager, and the dialog and navigation callbacks below. The
 * shared field position tracks the visible page, and the download, delete and click handlers use
 * it to act only on that page. The activity registers with MediaDownloader and EventBus in
 * onCreate and unregisters in onDestroy.
 */
package com.rallavik.messenger.chat.media

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.presentation.presenters.FullScreenPresenter
import com.rallavik.messenger.chatview.MessageListPresenter
import com.rallavik.messenger.chatview.MessageView
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.PlayerActivity
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FullScreenViewActivity : BaseActivity(), MessageListPresenter, ViewPager.OnPageChangeListener, FullScreenImageAdapter.FullScreenListener, MediaDownloader.DownloadListener {


    /**
     * Stays null until showMessageList runs, and every use goes through ?. so callbacks that
     * arrive earlier do nothing.
     */
    private var mediaAdapter: FullScreenImageAdapter? = null
    private lateinit var viewPager: ViewPager
    /**
     * Index of the visible page, set by onPageScrolled and onPageSelected and compared with
     * adapter positions to decide whether an event concerns the current page.
     */
    private var position: Int = 0
    private lateinit var jidUser: String
    private var mediaId: String = ""
    private var dialogId: String =""
    /**
     * Assigned only in onResult, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: MessageView

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun messagesDeleted(event: DeleteMessages) {
        presenter.showDeletedMessages(event)
    }

    companion object Launcher {

        /**
         * The extra keys must match the ones onCreate reads. NEW_TASK lets a non-activity context
         * start it, and CLEAR_TOP clears activities above an existing instance in the task.
         */
        fun start(context: Context, dialogId: String, messageId: String,
                  jid: String) {
            val startIntent = Intent(context, FullScreenViewActivity::class.java)
            startIntent.putExtra("media_id", messageId)
            startIntent.putExtra("dialog_id", dialogId)
            startIntent.putExtra("jid_user", jid)
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(startIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        System.gc()
        setContentView(R.layout.layout_full_screen)

        if (intent == null) {
            finish()
            return
        }

        MediaDownloader.getInstance().addListener(this)


        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // already done.
        if (EventBus.getDefault().isRegistered(this).not()) {
            EventBus.getDefault().register(this)
        }

        val mToolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)




        // The pager is built in code and fills the layout container; this activity receives its
        // page callbacks.
        viewPager = ViewPager(this)
        viewPager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val container = findViewById<FrameLayout>(ViewIds.layout_container)
        container.addView(viewPager)
        viewPager.addOnPageChangeListener(this)

        // Launcher.start puts all three extras, and they are kept in fields so onMessageDestroyed
        // can rebuild the presenter later.
        mediaId = intent.getStringExtra("media_id")
        dialogId = intent.getStringExtra("dialog_id")
        jidUser = intent.getStringExtra("jid_user")

        // The constructor result is discarded and presenter.start() reads the lateinit field, so
        // the constructor must lead to onResult before the next line runs.
        FullScreenPresenter(mediaId, dialogId, this@FullScreenViewActivity)
        presenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.fullscreen, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaDownloader.getInstance().removeListener(this)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadImageResult(onDownloadMediaResult: OnDownloadMediaResult) {

        // Only a download for the visible page matters: with position 2, a result whose messageId
        // maps to 2 triggers release, while one mapping to 3, or a null adapter, does nothing.
        if (position == mediaAdapter?.getItemPosition(onDownloadMediaResult.messageId)) {
            mediaAdapter?.release()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDestroyed(messageEvent: DestroyMessageEvent) {
        // Rebuilds the presenter from the saved mediaId and dialogId so the pager reloads after a
        // message is destroyed.
        FullScreenPresenter(mediaId, dialogId, this@FullScreenViewActivity)
        presenter.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        return when (id) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_grid -> {
                presenter.showMessageMenu()
                true
            }
            R.id.action_delete -> {
                presenter.showMessageAuthor(jidUser)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPageScrollStateChanged(position: Int) {

    }

    /**
     * During a drag ViewPager reports the leftmost visible page. For the first of five pages the
     * title format receives 1 and 5, and with no adapter the count is 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        this.position = position
        val string = getString(R.string.FullScreenMediaCount)
        val s = String.format(string, position + 1, mediaAdapter?.getCount() ?: 0)
        supportActionBar?.title = s
    }

    override fun onPageSelected(position: Int) {
        this.position = position
    }


    /**
     * Download completion from MediaDownloader resets the adapter item only when the finished
     * message is on the visible page.
     */
    override fun onComplete(msgId: String) {
        if (position == mediaAdapter?.getItemPosition(msgId)) {
            mediaAdapter?.resetItem(position)
        }

    }

    override fun onProgress(msgId: String, percent: Int) {
    }

    /**
     * Pressing OK closes the whole activity, not just the dialog.
     */
    override fun onMessagesRefresh() {
        val alertDialog = AlertDialog.Builder(this).setMessage(R.string.FullScreenNoMediaFoundInDevice)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .create()
        alertDialog.show()
    }

    override fun onMessagesHidden() {
        with(AlertDialog.Builder(this)) {
            setTitle(R.string.MediaDownloaderMessageTitleFailed)
            setMessage(R.string.MediaDownloaderMessageAlertDialog)
            // The positive listener does nothing, so that button only closes the dialog as
            // AlertDialog buttons do.
            setPositiveButton(R.string.MediaDownloaderDialogDownloadOk, NoOpDialogListener)
            setNegativeButton(R.string.MediaDownloaderDialogDownloadCancel, DismissDialogListener)
            show()
        }
    }

    override fun onMessagesVisible() {
        finish()
    }

    override fun onResult(presenter: MessageView) {
        this.presenter = presenter
    }

    override fun showMessageList(messages: ArrayList<ChatMessage>, selectedMedia: String, fullScreen: Boolean) {
        // Posted to the UI thread because the caller's thread is not fixed. Each call replaces the
        // adapter and opens on selectedMedia's page, falling back to page 0.
        runOnUiThread { mediaAdapter = FullScreenImageAdapter(messages, fullScreen)
            mediaAdapter?.setListener(this)
            viewPager.adapter = mediaAdapter
            viewPager.currentItem = mediaAdapter?.getItemPosition(selectedMedia) ?: 0 }
    }

    /**
     * Builds a delete confirmation for the visible item and shows nothing when there is none. With
     * hasStatus a single checkbox labelled with jidUser is shown; otherwise a plain question is
     * shown.
     */
    override fun setMessageRead(jidUser: String, hasStatus: Boolean) {
        // Shared with the click listener so it reads the checkbox state at click time
        val removeMedia = Ref.BooleanRef()
        removeMedia.element = false

        mediaAdapter?.getItem(position)?.let {

            val mDialog = AlertDialog.Builder(this)
                    .setTitle(R.string.ChatMessage)
            if (hasStatus) {
                val string = ApplicationSingleton.instance.getString(R.string.ChatDeleteFor)
                val s = String.format(string, jidUser)
                val checkBoxItems = arrayOf<CharSequence>(s)
                mDialog.setMultiChoiceItems(checkBoxItems, null) { dialog, which, isChecked -> removeMedia.element = isChecked }
            } else {
                mDialog.setMessage(R.string.ChatTitleSureToDeleteMessage)
            }
            mDialog.setPositiveButton(android.R.string.yes, DeleteMessageClickListener(it, this@FullScreenViewActivity, hasStatus, jidUser, removeMedia))
                    .setNegativeButton(android.R.string.no, CancelDialogListener)
                    .create()
                    .show()
        }

    }


    /**
     * hasStatus and s are accepted but not stored. Only the item, the activity and the shared
     * checkbox flag are used.
     */
    private class DeleteMessageClickListener(
            private val item: FullScreenImageAdapter.ImageViewHolder,
            private val activity: FullScreenViewActivity,
            hasStatus: Boolean,
            s: String,
            private val removeMedia: Ref.BooleanRef) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Passes the visible item's message and the checkbox state as it stands when the
            // button is pressed.
            activity.presenter.showMessageHighlight(item.chatMessage, removeMedia.element)
        }
    }

    /**
     * Cancelling, unlike dismissing, also fires any cancel listener on the dialog.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss() }
    }

    override fun onImageClick() {

        // The storage preference decides between the two presenter calls, and nothing happens when
        // the current item or its message is null.
        mediaAdapter?.getItem(position)?.chatMessage?.let {
            if (GeneralPreferences.isStorageEnabled().not()){
                presenter.showMessage(it)
            }else{
                presenter.hideMessageMenu()
            }


        }
    }

    override fun onPlayRequested() {
       runOnUiThread {
           supportActionBar?.hide()
           // Playback hides the action bar and uses immersive flags so the system bars stay hidden
           // until the user swipes.
           window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                   or View.SYSTEM_UI_FLAG_IMMERSIVE
                   or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                   or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   or View.SYSTEM_UI_FLAG_FULLSCREEN)
       }
    }

    override fun onPauseRequested() {
        runOnUiThread {
            supportActionBar?.show()
            // On pause the action bar comes back and the hide flags are dropped, while the layout
            // flags keep the content laid out under the system bars.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    override fun loadMessage(id: String) {
        // The current page is removed before the event is posted. This activity also subscribes to
        // DestroyMessageEvent, so its own onMessageDestroyed can run before finish.
        mediaAdapter?.removeItem(position)
        EventBus.getDefault().post(DestroyMessageEvent(id))
        finish()
    }

    override fun deleteMessage(dialogId: String, selectedMedia: String) {
        jidUser?.let {
            // Opens the grid for the same dialog and user with selectedMedia, and this screen
            // closes afterwards.
            MultimediaGridActivity.start(this, dialogId, it, selectedMedia)
            finish()
        }
    }

    override fun onVideoClick() {
        mediaAdapter?.getItem(position)?.chatMessage?.let {
            // The attachment arrives through a callback and may be null, and the player starts
            // only when there is one, with its local path and key.
            it.getAttachment {attachment->
                attachment?.let {
                    PlayerActivity.start(this, attachment.localPath, attachment.key,  false,false)
                }
            }

        }
    }
}
