/*
 * Shows the details of one chat message. The launcher passes a message id through the intent, and
 * onCreate hands it to the presenter. The MessageActionListener callbacks then build the screen
 * piece by piece. Most callbacks inflate one bubble layout into the bubble_layout container (time,
 * video thumbnail, text, map image, contact, decrypted image or audio), and most of those mark it
 * as outgoing through styleBubble. The marker callbacks fill the read and received sections;
 * onMarkersRemoved inflates the group layout and sets up both RecyclerViews, which onMarkersAdded
 * later reuses, so it must run first.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.adapter.MarkerListAdapter
import com.rallavik.messenger.chat.callbacks.MessageActionListener
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Contact
import com.rallavik.messenger.chat.model.Location
import com.rallavik.messenger.chat.model.MessageMarker
import com.rallavik.messenger.chat.presentation.presenters.MessageInfoPresenter
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.media.ImageLoader
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils2.makeGone

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Callbacks that touch views wrap their work in runOnUiThread so they can be called from any
 * thread, except onMarkersAdded, which sets adapters directly.
 */
class MessageInfoActivity : BaseActivity(), MessageActionListener {
    companion object Launcher {
        /**
         * The extra key must stay "messageId" because onCreate reads exactly that key; a missing
         * value makes the screen finish at once.
         */
        fun launch(context: Context, messageId: String) {
            val intent = Intent(context, MessageInfoActivity::class.java)
            intent.putExtra("messageId", messageId)
            context.startActivity(intent)
        }
    }

    /**
     * Both lists are refilled from the same markers input: a marker goes into readMarkers when
     * timeDisplayed is set and into receivedMarkers when timeReceived is set, so one marker can
     * appear in both.
     */
    private val readMarkers = ArrayList<MessageMarker>()
    private val receivedMarkers = ArrayList<MessageMarker>()
    /**
     * Assigned only in onMarkersRemoved; onMarkersAdded reads them, so calling it before
     * onMarkersRemoved throws UninitializedPropertyAccessException.
     */
    private lateinit var readByListView: RecyclerView
    private lateinit var receivedByListView: RecyclerView
    private val presenter = MessageInfoPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter gets this activity as its view and follows its lifecycle before any
        // message is fetched; onDestroy detaches it again.
        presenter.setView(this)
        lifecycle.addObserver(presenter)

        // No extras at all is treated as a programming error and crashes, while extras without
        // messageId only close the screen below.
        if (intent.extras == null) throw IllegalStateException("No Arguments provided")
        setContentView(R.layout.activity_message_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val messageId = intent.extras?.getString("messageId")
        // Example: launched with extras that lack "messageId", getString returns null, so the
        // activity finishes and fetchMessage is never called.
        if(messageId == null) {
            finish()
            return
        }

        presenter.fetchMessage(messageId)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Back simply finishes, and the toolbar's up arrow routes here too, so both leave the screen
     * the same way.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the message date, read as epoch milliseconds, as hours and minutes in the device's
     * time zone; for example a date at 14:05 local time shows "14:05".
     */
    override fun onMessageReply(message: ChatMessage) {

        runOnUiThread {

            val timeStampFormat = SimpleDateFormat("HH:mm", Locale.US)
            val myFinalDate = Date()
            myFinalDate.time = message.date.toLong()
            val dateString = timeStampFormat.format(myFinalDate)

            // With a non-null parent, View.inflate attaches the layout to it and returns the
            // parent, so the lookup below searches the whole bubble container.
            val layoutInflater = View.inflate(this, R.layout.layout_time, findViewById(R.id.bubble_layout))
            val time = layoutInflater.findViewById<TextView>(R.id.chat_message_time)
            time.text = dateString
        }
    }

    /**
     * Inflates the video layout, hides its play button and lets ImageLoader put the message
     * thumbnail into imageView2.
     */
    override fun onMessageCopy(message: ChatMessage) {

        runOnUiThread {
            val layoutInflater = View.inflate(this, R.layout.layout_video, findViewById(R.id.bubble_layout))
            styleBubble(layoutInflater)
            val button_play = layoutInflater.findViewById<ImageButton>(R.id.button_play)
            button_play.makeGone()
            val imageView2 = layoutInflater.findViewById<ImageView>(R.id.imageView2)

            val imageLoader = ImageLoader.instance
            imageLoader.showThumbnail(imageView2, message, false)
        }
    }

    /**
     * Shows the link as plain message text on the msg_out background; unlike the other bubbles it
     * skips styleBubble, so gravity is left unchanged.
     */
    override fun onLinkOpen(link: String) {

        runOnUiThread {
            val layoutInflater = View.inflate(this, R.layout.layout_text, findViewById(R.id.bubble_layout))
            val messageTextView = layoutInflater.findViewById<TextView>(R.id.message_text)
            messageTextView.text = link
            val ll = layoutInflater.findViewById<LinearLayout>(R.id.bubble_layout)
            ll.setBackgroundResource(R.drawable.msg_out)
        }
    }

    /**
     * Shows a map image for the attachment's location: no_picture is set first as a placeholder
     * until the getLocation callback hands back a bitmap, which Glide then loads into the same
     * view.
     */
    override fun onAttachmentSave(attachment: Attachment) {

        runOnUiThread {
            val layoutInflater = View.inflate(this, R.layout.layout_image, findViewById(R.id.bubble_layout))
            styleBubble(layoutInflater)
            val imageView = layoutInflater.findViewById<ImageView>(R.id.imageView2)
            imageView.setImageResource(R.drawable.no_picture)

            // The coordinates are narrowed to Float because getLocation is called with floats.
            val location: Location = Attachment.convertExtrasToLocation(attachment.extraParams)
            val locationMap = ApiManager.getInstance()
            locationMap.getLocation(
                    location.latitude.toFloat(),
                    location.longitude.toFloat()
            ) { imageBitmap -> Glide.with(this).load(imageBitmap).into(imageView) }
        }
    }

    /**
     * Fills the contact layout with the name and phone decoded from the attachment's extra
     * parameters.
     */
    override fun onAttachmentOpen(attachment: Attachment) {

        runOnUiThread {
            val layoutInflater = View.inflate(this, R.layout.layout_contact, findViewById(R.id.bubble_layout))
            val name = layoutInflater.findViewById<TextView>(R.id.contact_username)
            val phone = layoutInflater.findViewById<TextView>(R.id.item_subtitle)

            val contact: Contact = Attachment.convertExtrasToContact(attachment.extraParams)

            styleBubble(layoutInflater)
            name.text = contact.name
            phone.text = contact.phone
        }
    }

    /**
     * Chooses the layout by caption: a non-empty media text uses layout_message_image with the
     * caption shown, an empty one uses layout_image with the picture alone.
     */
    override fun onAttachmentShare(attachment: Attachment) {

        runOnUiThread {
            val media = Attachment.convertExtrasToMedia(attachment.extraParams)
            val caption = media.text

            if (caption.isNotEmpty()) {
                val layoutInflater = View.inflate(this, R.layout.layout_message_image, findViewById(R.id.bubble_layout))
                styleBubble(layoutInflater)
                val imageView2 = layoutInflater.findViewById<ImageView>(R.id.imageView2)
                val ll = layoutInflater.findViewById<LinearLayout>(R.id.bubble_layout)
                ll.setBackgroundResource(R.drawable.msg_out_photo)
                val messageTextView = layoutInflater.findViewById<TextView>(R.id.message_text)

                // The local file is decrypted with the attachment key before decoding; if the
                // bytes are not a valid image, BitmapFactory returns null and the view shows no
                // bitmap.
                val bytes = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                imageView2.setImageBitmap(bitmap)
                messageTextView.text = caption

            } else {
                val layoutInflater = View.inflate(this, R.layout.layout_image, findViewById(R.id.bubble_layout))
                styleBubble(layoutInflater)
                val imageView2 = layoutInflater.findViewById<ImageView>(R.id.imageView2)

                val bytes = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                imageView2.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Marks the inflated bubble as outgoing: right-aligned with the photo bubble background. The
     * safe call lets layouts without frameLayoutreply pass through without hiding anything.
     */
    private fun styleBubble(layoutInflater: View) {
        val linearLayout = layoutInflater.findViewById<LinearLayout>(R.id.bubble_layout)
        linearLayout.gravity = Gravity.END
        linearLayout.setBackgroundResource(R.drawable.msg_out_photo)
        val quoteLayout = layoutInflater.findViewById<ConstraintLayout>(R.id.frameLayoutreply)
        quoteLayout?.makeGone()

    }

    /**
     * Inflates the audio layout and sets the play icon on its button.
     */
    override fun onRetry() {

        runOnUiThread {
            val layoutInflater = View.inflate(this, R.layout.layout_audio, findViewById(R.id.bubble_layout))
            val playBtn = layoutInflater.findViewById<ImageView>(R.id.button_play)
            styleBubble(layoutInflater)
            playBtn.setImageResource(R.drawable.play)
        }
    }

    /**
     * Closes the screen, the same as back.
     */
    override fun onRefresh() {
        finish()
    }

    /**
     * Hides the sender nickname inside the bubble container and right-aligns the bubble's parent,
     * matching the outgoing alignment styleBubble gives the bubble itself.
     */
    override fun onClose() {
        runOnUiThread {
            val nick = findViewById<LinearLayout>(R.id.bubble_layout).findViewById<TextView>(R.id.nickTextView)
            nick.makeGone()

            val bubbleParent = findViewById<LinearLayout>(R.id.bubble_layout_parent)
            bubbleParent.gravity = Gravity.END
        }
    }

    /**
     * Inflates the single-chat info layout into cardView and shows only the first marker's
     * displayed and received labels; with an empty list the two texts stay as the layout defines
     * them.
     */
    override fun onMarkersChanged(markers: ArrayList<MessageMarker>, message: ChatMessage) {
        runOnUiThread {

            View.inflate(this, R.layout.fragment_single_chat_msg_info, findViewById(R.id.cardView))
            val readText = findViewById<TextView>(R.id.text_read_time)
            val receivedText = findViewById<TextView>(R.id.text_displayed_time)

            val timeStampFormat = SimpleDateFormat("HH:mm ", Locale.US)
            val myFinalDate = Date()
            myFinalDate.time = message.creationDate.toLong()
            timeStampFormat.format(myFinalDate)

            if (markers.size > 0) {
                readText.text = markers[0].getTimeDisplayedLabel()
                receivedText.text = markers[0].getTimeReceivedLabel()

            }
        }
    }

    override fun onMarkersAdded(markers: ArrayList<MessageMarker>) {

        // Clearing first makes each call replace the lists rather than add to them. Example:
        // markers A (displayed and received), B (received only) and C (neither) give readMarkers
        // [A] and receivedMarkers [A, B]; C is dropped.
        readMarkers.clear()
        receivedMarkers.clear()

        if (markers.size > 0) {
            for (i in markers.indices) {
                if (markers[i].timeDisplayed != null) readMarkers.add(markers[i])
                if (markers[i].timeReceived != null) receivedMarkers.add(markers[i])
            }
        }
        // marker type: 2 for the read list, 1 for the received list
        val readListAdapter = MarkerListAdapter(readMarkers, 2)
        val receivedListAdapter = MarkerListAdapter(receivedMarkers, 1)

        // Adapters are set without runOnUiThread, so the caller must already be on the UI thread.
        readByListView.adapter = readListAdapter
        receivedByListView.adapter = receivedListAdapter
    }

    /**
     * Inflates the group-chat info layout, which holds both lists, and sets each up with a
     * vertical LinearLayoutManager and a divider decoration; this is the only place readByListView
     * and receivedByListView get assigned.
     */
    override fun onMarkersRemoved(markers: ArrayList<MessageMarker>) {
        runOnUiThread {

            View.inflate(this, R.layout.fragment_group_chat_msg_info, findViewById(R.id.cardView))
            readByListView = findViewById(R.id.readByList)
            receivedByListView = findViewById(R.id.receivedByList)

            readByListView.layoutManager = LinearLayoutManager(this)
            var itemDecorator = ListDividerDecoration(this)
            readByListView.addItemDecoration(itemDecorator)

            receivedByListView.layoutManager = LinearLayoutManager(this)
            itemDecorator = ListDividerDecoration(this)
            receivedByListView.addItemDecoration(itemDecorator)
            // Nested scrolling is turned off so the two lists do not take part in nested scrolling
            // with their container.
            ViewCompat.setNestedScrollingEnabled(readByListView, false)
            ViewCompat.setNestedScrollingEnabled(receivedByListView, false)

            // Same split as onMarkersAdded, so both paths leave the lists with identical contents
            // for the same input.
            readMarkers.clear()
            receivedMarkers.clear()

            if (markers.size > 0) {
                for (i in markers.indices) {
                    if (markers[i].timeDisplayed != null) readMarkers.add(markers[i])
                    if (markers[i].timeReceived != null) receivedMarkers.add(markers[i])
                }
            }
            val readListAdapter = MarkerListAdapter(readMarkers, 2)
            val receivedListAdapter = MarkerListAdapter(receivedMarkers, 1)

            receivedByListView.adapter = receivedListAdapter
            readByListView.adapter = readListAdapter

        }

    }

}
