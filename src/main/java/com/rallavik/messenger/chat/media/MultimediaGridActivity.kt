/*
 * Shows a chat's shared media as a grid and passes data between the screen and a MediaPresenter.
 * onCreate inflates the layout, binds the views, reads the dialog, jid and media ids from the
 * intent and builds a MediaListPresenter with them. That presenter reaches this screen through
 * setPresenter, then sends message lists to updateMessages and open requests to
 * openFullScreenView. Media reloads on every resume, and again on each DestroyMessageEvent,
 * because the EventBus subscription lasts from onCreate to onDestroy.
 */
package com.rallavik.messenger.chat.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.GridRecyclerView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MultimediaGridActivity : BaseActivity(), MediaGridAdapter.GridItemListener, MediaView {

    private lateinit var mPresenter: MediaPresenter
    private lateinit var toolbar: Toolbar
    private lateinit var recycler: GridRecyclerView
    private lateinit var adapter: MediaGridAdapter
    private lateinit var placeholderMultimedia: TextView

    /**
     * Filled from the intent extras, whose keys match the ones start writes, then handed to the
     * presenter.
     */
    private var dialogId = ""
    private var jid = ""
    private var mediaId = ""


    /**
     * Binds the views and attaches an adapter over an empty list, so the grid exists before any
     * data arrives. It has to run after setContentView, or the lookups find nothing.
     */
    private fun refreshSession() {
        toolbar = findViewById(R.id.toolbar)
        recycler = findViewById(R.id.grid_recycler)
        placeholderMultimedia = findViewById(R.id.placeholderTextView)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.MultimediaGridTitleMultimedia)
        adapter = MediaGridAdapter(
            this,
            ArrayList()
        )
        recycler.adapter = adapter
    }

    override fun showPlaceholder() {
        placeholderMultimedia.makeVisible()
    }

    override fun openFullScreenView(dialogId: String, jid: String, id: String) {
        FullScreenViewActivity.start(this, dialogId, id, jid)
    }

    /**
     * The grid's dialogId is not passed on; only the item id goes to the presenter.
     */
    override fun onItemClick(dialogId: String, id: String) {
        mPresenter.openMedia(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_multimedia_grid)
        refreshSession()
        dialogId = intent.getStringExtra("dialogId")
        jid = intent.getStringExtra("jid")
        mediaId = intent.getStringExtra("media_id")
        // The instance is not kept here, and mPresenter is only set through setPresenter, so
        // loadMedia in onResume depends on this presenter having called it.
        MediaListPresenter(this, dialogId, jid, mediaId)
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread and reloads the grid when a DestroyMessageEvent is posted, even
     * while this screen is in the background.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesRefreshFiles(messageEvent: DestroyMessageEvent) {
        mPresenter.loadMedia()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        mPresenter.loadMedia()
    }

    override fun setPresenter(presenter: MediaPresenter) {
        this.mPresenter = presenter
    }

    override fun updateMessages(messages: ArrayList<ChatMessage>, forceRefresh: Boolean) {
        runOnUiThread {
            // An empty grid shows the line saying there is nothing shared yet.
            if (messages.isEmpty()) placeholderMultimedia.makeVisible() else placeholderMultimedia.makeGone()
            adapter.updateMessages(
                messages,
                forceRefresh
            )
        }
    }

    companion object {

        fun start(context: Context, dialogId: String, jidString: String, selectedMedia: String) {
            val intent = Intent(context, MultimediaGridActivity::class.java)
            intent.putExtra("dialogId", dialogId)
            intent.putExtra("jid", jidString)
            intent.putExtra("media_id", selectedMedia)
            // NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP clears the
            // activities above any existing instance of it in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }
}
