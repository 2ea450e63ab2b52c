/*
 * Screen showing the user's call history, acting as the view for CallListPresenter. onCreate wires
 * the toolbar and RecyclerView, attaches itself to the presenter and asks it to load calls. The
 * presenter answers through the CallView methods, which fill the adapter, toggle the empty-state
 * text and menu items, or open another call screen. Taps and selection changes in the adapter go
 * straight back to the presenter, and a CallSoundPlayer event posted on EventBus makes it reload
 * the list.
 */
package com.rallavik.messenger.voip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.bsd.CallDetailActivity
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.presenter.CallInfo
import com.rallavik.messenger.voip.presenter.CallListPresenter
import com.rallavik.messenger.voip.utils.CallSoundPlayer
import com.rallavik.messenger.voip.view.CallView
import com.rallavik.messenger.voip.webrtc.CallState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
    This activity lists the calling
    history of the user.
 */

class ListCallActivity : AppCompatActivity(), CallView {
    private var recyclerView: RecyclerView? = null
    private var adapter: CallHistoryAdapter? = null
    private lateinit var toolbar: Toolbar
    private lateinit var mPresenter: CallListPresenter
    private lateinit var callNotAvailable: TextView
    private var menu: Menu? = null

    override fun showNoCalls() {
        Toast.makeText(this, getString(R.string.already_in_call), Toast.LENGTH_SHORT).show()
    }

    /**
     * The adapter receives the list in both cases, but it is attached to the RecyclerView only
     * when the list has entries; an empty list just shows the callNotAvailable text.
     */
    override fun showCalls(listCall: ArrayList<CallView.ViewModel>) {
        adapter?.setCalls(listCall)
        if (listCall.isNotEmpty()) {
            recyclerView?.adapter = adapter
            callNotAvailable.visibility = View.GONE
        } else {
            callNotAvailable.makeVisible()
        }
    }

    override fun setHasSelection(hasSelection: Boolean) {
        // Runs on the UI thread, so the presenter can call this from any thread. Until
        // onCreateOptionsMenu has stored the menu, the safe calls make this a no-op; the filter
        // item is made visible each time this runs.
        runOnUiThread {
            (menu?.findItem(R.id.delete_calls))?.isVisible = hasSelection
            (menu?.findItem(R.id.filter))?.isVisible = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_call)
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        callNotAvailable = findViewById(R.id.callNotAvailable)
        val layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager
        // The view is attached to the presenter before loadCalls runs at the end of onCreate.
        mPresenter = CallListPresenter()
        mPresenter.setView(this)
        adapter = CallHistoryAdapter(object : CallActionListener {
            override fun onCallClicked(call: CallView.ViewModel, voiceCall: Boolean) {
                mPresenter.onCallClicked(call, voiceCall)
            }

            override fun toggleCallSelection(call: CallView.ViewModel, isChecked: Boolean) {
                mPresenter.toggleCallSelection(call, isChecked)
            }
        })
        toolbar.title = title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        mPresenter.loadCalls()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_call, menu)
        this.menu = menu
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.detachView()
        // Pairs with the registration in onStart, so between onStop and onDestroy the activity
        // stays registered and still reloads on events.
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete_calls -> {
                mPresenter.hangUpSelected()
                true
            }
            R.id.all_chats -> {
                mPresenter.endAllCalls()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each menu preparation asks the presenter to refresh the selection state, and returning true
     * keeps the menu shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        mPresenter.updateSelectionState()
        return true
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check keeps a repeated onStart from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Delivered on the main thread for every posted CallSoundPlayer event; the event's content is
     * ignored and the full list is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateListCalls(eventBus: CallSoundPlayer) {
        mPresenter.loadCalls()
    }

    override fun showCallInfo(call: CallInfo) {
        CallDetailActivity.start(this, call.callId)
        finish()
    }

    /**
     * Outgoing calls open VoiceCallOutgoingActivity; otherwise the incoming screen opens with the
     * audio router of the shared CallState instance. Either way this activity then finishes and
     * leaves the back stack.
     */
    override fun showChat(qbitChat: RallavikChat, isVoiceCall: Boolean, outgoing: Boolean) {
        if (outgoing) {
            VoiceCallOutgoingActivity.start(this, qbitChat, isVoiceCall)
        } else {
            val callState = CallState.getInstance()
            VoiceIncomingCallActivity.start(this, qbitChat, callState.audioRouter)
        }
        finish()
    }

    companion object Launcher {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ListCallActivity::class.java))
        }
    }
}
