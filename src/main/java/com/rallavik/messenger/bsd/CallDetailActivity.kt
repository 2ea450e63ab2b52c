/*
 * Shows the details of one call whose ID comes in the launching intent, and hands loading and call
 * start to a CallPresenter, which answers through showCallDetails and openOutgoingCall. onCreate
 * binds the views and points both toolbar navigation and the back key at the call list. It creates
 * the presenter only when the intent carries an ID. The voice and video buttons ask the presenter
 * to open a chat, and its answer starts the outgoing call screen and closes this one.
 */
package com.rallavik.messenger.bsd

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.voip.ListCallActivity
import com.rallavik.messenger.voip.VoiceCallOutgoingActivity
import com.rallavik.messenger.voip.presenter.CallPresenter
import com.rallavik.messenger.voip.view.CallDetailView
import de.hdodenhof.circleimageview.CircleImageView

class CallDetailActivity : AppCompatActivity(), CallDetailView {

    companion object Launcher {

        /**
         * Method to start Call Detail Activity
         * @param activity {@link Activity} that called this method
         * @param callId  {@link String} with ID of the call
         */
        fun start(activity: Activity, callId: String) {
            val intent = Intent(activity, CallDetailActivity::class.java)
            // The "callId" key must match the one read in onCreate, or the presenter is never
            // created.
            intent.putExtra("callId", callId)
            activity.startActivity(intent)
        }
    }

    private lateinit var toolbar: Toolbar

    private lateinit var avatarView: CircleImageView
    private lateinit var contactName: TextView
    private lateinit var dateView: TextView
    private lateinit var statusView: TextView
    private lateinit var timeView: TextView
    private lateinit var hourView: TextView
    private lateinit var voiceCallButton: ImageView
    private lateinit var videoCallButton: ImageView
    private lateinit var statusIcon: ImageView

    /**
     * Assigned in onCreate only when a callId extra is present; it gets this activity as its view
     * there and is detached in onDestroy.
     */
    private lateinit var presenter: CallPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_detail)

        //set binds
        toolbar = findViewById(R.id.toolbar)
        avatarView = findViewById(R.id.contactAvatarView)
        contactName = findViewById(R.id.nameContactCallDetail)
        voiceCallButton = findViewById(R.id.button_call_voice)
        videoCallButton = findViewById(R.id.button_call_video)
        statusIcon = findViewById(R.id.img_call_incoming_answer)
        dateView = findViewById(R.id.date_call_detail)
        statusView = findViewById(R.id.statusCall)
        timeView = findViewById(R.id.time_call)
        hourView = findViewById(R.id.hourofCall)

        toolbar.title = title
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Up navigation starts the call list explicitly and then finishes, so leaving goes to the
        // list whatever the back stack holds.
        toolbar.setNavigationOnClickListener {
            ListCallActivity.Launcher.start(this@CallDetailActivity)
            finish()
        }

        // A missing extras bundle and a missing key both give null here.
        val callId = intent.extras?.getString("callId")
        if (callId != null) {
            presenter = CallPresenter(callId)
            presenter.setView(this)
            presenter.loadCallInfo()
        }

        voiceCallButton.setOnClickListener { v -> presenter.openChat(false) }
        videoCallButton.setOnClickListener { v -> presenter.openChat(true) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setView in onCreate, ending the presenter's link to this activity.
        presenter.detachView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Checking repeatCount == 0 makes a held back key open the call list once, not once per
        // repeat event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            ListCallActivity.Launcher.start(this)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Called by the presenter with display-ready strings; a null avatar leaves Glide showing the
     * no_picture drawable.
     */
    override fun showCallDetails(
        avatar: ByteArray?,
        nameContact: String,
        dateOfCall: String,
        hourCall: String,
        status: String,
        time: String
    ) {
        //avatar
        val biggerOptions = RequestOptions()
            .placeholder(R.drawable.no_picture)
            .error(R.drawable.no_picture)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        // Loads through the application context, and with disk and memory caching both off the
        // avatar bytes are decoded again on every call.
        val d = Glide.with(ApplicationSingleton.context).load(avatar).apply(biggerOptions)
        d.into(avatarView)

        //name
        contactName.text = nameContact
        dateView.text = dateOfCall
        hourView.text = hourCall
        statusView.text = status
        timeView.text = time

        // The icon is chosen by comparing status with localized strings, so the presenter must
        // pass exactly those texts. Missed gets the received arrow tinted red (233, 28, 67),
        // incoming the same arrow tinted green (9, 210, 96), and any other text hides the icon.
        if (status == ApplicationSingleton.context.getString(R.string.call_status_outgoing)) {
            statusIcon.setImageResource(R.drawable.ic_call_made)
        } else if (status == ApplicationSingleton.context.getString(R.string.call_status_missed)) {
            statusIcon.setImageResource(R.drawable.ic_call_received)
            statusIcon.setColorFilter(Color.rgb(233, 28, 67))
        } else if (status == ApplicationSingleton.context.getString(R.string.call_status_incoming)) {
            statusIcon.setImageResource(R.drawable.ic_call_received)
            statusIcon.setColorFilter(Color.rgb(9, 210, 96))
        } else
            statusIcon.makeGone()
    }

    override fun openOutgoingCall(qbitChat: RallavikChat, isVideo: Boolean) {
        // Finishing here keeps this screen from reappearing when the outgoing call screen is
        // closed.
        VoiceCallOutgoingActivity.start(this, qbitChat, isVideo)
        finish()
    }
}
