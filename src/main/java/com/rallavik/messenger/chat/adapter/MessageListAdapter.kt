/*
 * Turns a list of MessageViewModel items into RecyclerView chat rows, choosing a holder type from
 * each message's direction, self-destruct setting, status bits and messageType. The holders form a
 * chain: MessageViewHolder places the bubble, BubbleViewHolder adds side, status icon, time and
 * reply preview, TransferViewHolder adds the progress bar and upload/download buttons, and the
 * image, video, document and audio holders build on that. Host code pushes changes through the
 * update methods, which swap the ChatMessage inside the matching view model and call
 * notifyItemChanged with an integer or object payload. The payload overload of onBindViewHolder
 * turns that payload into a narrow holder update. Taps go back out through MessageItemListener,
 * while selectionMode and each view model's selected flag hold the multi-select state.
 */
package com.rallavik.messenger.chat.adapter

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chatview.MessageViewModel
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.eventbus.OnMediaProgress
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.media.ImageLoader
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.ui.components.CircularProgressDrawable
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.google.common.net.MediaType

/**
 * The messages list is replaced as a whole by setMessages and changed in place by prependMessages,
 * addMessage and the update methods; every position the binding code receives indexes into this
 * list, so it must stay in step with what RecyclerView was last notified about.
 */
class MessageListAdapter(private var messages: ArrayList<MessageViewModel>, private val listener: MessageItemListener) : RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>() {

    /**
     * Turned on by a long click on a selectable row and turned off only by clearSelection; while
     * it is on, short clicks toggle selection instead of calling onMessageClicked, and most holder
     * listeners skip their callbacks.
     */
    private var selectionMode: Boolean=false
    /**
     * Read during binding by BubbleViewHolder and PrivateViewHolder: with 2 or 3 an incoming row
     * shows the sender's nick, with 1 the nick is hidden, and any other value leaves the nick's
     * visibility as the layout or an earlier bind left it.
     */
    var chatType = 0
    /**
     * True only while an onBindViewHolder call runs; every public mutation method checks it first
     * and returns without doing anything when it is set, so a change requested during a bind is
     * dropped, not queued.
     */
    private var updating: Boolean=false

    companion object Holders {
        /**
         * Treats two ChatMessage values as the same row when their ids match and as unchanged when
         * ChatMessage equality holds, so the content check depends entirely on how ChatMessage
         * defines equals.
         */
        val itemCallback = object : DiffUtil.ItemCallback<ChatMessage>() {
            override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * Callbacks through which rows report user actions to the host; the adapter itself never
     * starts downloads, uploads or playback, it only forwards the bound ChatMessage (and for
     * replies the index it found).
     */
    interface MessageItemListener {
        fun onDownloadClicked(adapterPosition: ChatMessage)
        fun onUploadClicked(message: ChatMessage)
        fun onOpenMedia(message: ChatMessage)
        fun onCancelTransfer(message: ChatMessage)
        fun onMessageClicked(localMessage: ChatMessage)
        fun onMessageSelected(localMessage: ChatMessage)
        fun onLockClicked(message: ChatMessage)
        fun onSenderClicked(message: ChatMessage)
        fun onReplyClicked(adapterPosition: Int, message: ChatMessage)
    }

    /**
     * Maps a row to the numeric view type that onCreateViewHolder and onBindViewHolder both switch
     * on, so the three must agree. For example, an incoming image with selfDestruction 30 gets
     * type 9 while bit 0x200 is clear in its status, and type 2 once that bit is set.
     */
    override fun getItemViewType(position: Int): Int {
        val m = messages[position].message
        // Only incoming messages are routed to the private layout; an outgoing self-destructing
        // message is still laid out by its messageType.
        if (!m.isMine && m.selfDestruction > 0) {
            if ((m.status and 0x200) != 0x200)
                return 9// private (self-destructing) message
        }
        // The unread marker and all notification kinds share type 7; any unlisted messageType
        // falls through to 4097 and gets the plain bubble holder.
        return when (m.messageType) {
            "text" -> 1
            "image" -> 2
            "audio" -> 3
            "video" -> 4
            "location" -> 5
            "contact" -> 6
            "file" -> 8
            "unread_message", "notification", "notification_missed_video_call", "notification_missed_voice_call" -> 7
            else -> 4097
        }
    }

    /**
     * Every layout inflated here has to contain bubble_layout and bubble_layout_parent, because
     * MessageViewHolder looks both up as non-null fields when the holder is built.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_text, parent, false)
                TextViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            2 -> {
                val imageView: View = layoutInflater.inflate(R.layout.layout_message_image, parent, false)
                ImageViewHolder(imageView).apply {
                    attachClickListeners(imageView, this)
                }
            }
            3 -> {
                val view = layoutInflater.inflate(R.layout.layout_message_audio, parent, false)
                AudioViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            4 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_video, parent, false)
                VideoViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            8 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_document, parent, false)
                DocumentViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            5 -> {
                // Location rows reuse the image layout; LocationViewHolder draws the map into that
                // layout's imageView2.
                val view: View = layoutInflater.inflate(R.layout.layout_message_image, parent, false)
                LocationViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            // Notification rows, like private rows below, get no attachClickListeners call, so
            // taps and long presses on them never select the row or reach onMessageClicked.
            7 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_notification, parent, false)
                NotificationViewHolder(view)
            }
            6 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_contact, parent, false)
                ContactViewHolder(view).apply {
                    attachClickListeners(view, this)
                }
            }
            9 -> {
                val view: View = layoutInflater.inflate(R.layout.layout_message_private, parent, false)
                PrivateViewHolder(view)
            }
            else -> {
                // Fallback for type 4097: onBindViewHolder has no branch for this type, so the row
                // stays exactly as inflated.
                val view: View = layoutInflater.inflate(R.layout.layout_chat_bubble, parent, false)
                MessageViewHolder(view)
            }
        }
    }

    /**
     * Swaps in a whole new list and rebinds everything with notifyDataSetChanged; the lock is
     * taken on the list being replaced, and the call does nothing while a bind is in progress.
     */
    fun setMessages(messages: ArrayList<MessageViewModel>){
        if(!updating){
            synchronized(this.messages) {
                this.messages = messages
                notifyDataSetChanged()
            }
        }
    }

    /**
     * RecyclerView hands this overload the payloads passed to notifyItemChanged; if several
     * changes were merged before the bind, the list holds all of them and each one is applied in
     * order.
     */
    override fun onBindViewHolder(
            holder: MessageViewHolder,
            position: Int,
            payloads: MutableList<Any>
    ) {
        updating=true
        // Read once before the loop; only the MediaProgressPayload branch indexes messages with
        // it, while every other branch uses position.
        val adapterPosition: Int = holder.adapterPosition
        // With no payload this is a normal full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (b in payloads) {
                // Integer payloads come from the adapter's own update methods: 1 from
                // updateMessageInfo, 2 from refreshMessage and ItemRefreshTask, 5 from
                // updateMessageMedia, 6 from updateMessagePlayback, 7 from updateMessageState, 8
                // from updateMessageProgress and 9 from highlightItem.
                if (b == 1) {
                    if (holder is BubbleViewHolder) {
                        holder.updateStatusIcon(messages[position].message)
                    }
                } else if (b == 9) {
                    if (holder is BubbleViewHolder) {
                        holder.playHighlightAnimation()
                    }
                } else if (b == 2) {
                    // Payload 2 repeats the full bind through the normal overload.
                    onBindViewHolder(holder, position)
                } else if (b == 3) {
                    // Payload 3 refreshes only the transfer controls; image, video and document
                    // holders are also TransferViewHolder subclasses, so their own
                    // updateTransferState overrides run here, while a private row is rebound in
                    // full.
                    if (holder is TransferViewHolder) {
                        holder.updateTransferState(messages[position].message)
                    }
                    if (holder is DocumentViewHolder) {
                        holder.updateTransferState(messages[position].message)
                    }
                    if (holder is ImageViewHolder) {
                        holder.updateTransferState(messages[position].message)
                    }
                    if (holder is VideoViewHolder) {
                        holder.updateTransferState(messages[position].message)
                    }
                    if (holder is PrivateViewHolder) {
                        holder.bind(messages[position])
                    }
                } else if (b == 4) {
                    if (holder is AudioViewHolder) {
                        holder.resetPlayer()
                    }
                } else if (b == 5) {
                    if (holder is AudioViewHolder) {
                        holder.showPlayIcon()
                    }
                } else if (b == 8) {
                    if (holder is AudioViewHolder) {
                        holder.showPauseIcon()
                    }
                } else if (b == 6) {
                    if (holder is AudioViewHolder) {
                        holder.markPlaybackEnded()
                    }
                } else if (b == 7) {
                    if (holder is AudioViewHolder) {
                        holder.markPlaybackStopped()
                    }
                }

                // Progress is applied only when the message at the holder's adapter position has
                // the payload's id, so a payload aimed at another message does not move this row's
                // seek bar.
                if (b is MediaProgressPayload) {
                    if (holder is AudioViewHolder) {
                        if (messages[adapterPosition].message.id == b.messageId) {
                            holder.updateProgress(b.progress, b.position)
                        }
                    }
                }

                // Transfer progress goes to the image and document upload methods and the video
                // download method; audio rows do not react to this payload type.
                if (b is OnMediaProgress) {
                    if (holder is ImageViewHolder) {
                        holder.updateUploadProgress(messages[position].message, b.progress)
                    }
                    if (holder is VideoViewHolder) {
                        holder.updateDownloadProgress(messages[position].message, b.progress)
                    }
                    if (holder is DocumentViewHolder) {
                        holder.updateUploadProgress(messages[position].message, b.progress)
                    }
                }
            }
        }
        // Cleared on the way out, so mutation calls coming from the host work again after the
        // bind.
        updating=false
    }

    /**
     * Casts the holder by recomputing the view type for the position, which only works because
     * onCreateViewHolder built the matching holder class for that same type.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        updating=true
        when (getItemViewType(position)) {
            1 -> (holder as TextViewHolder).bind(messages[position])
            2 -> (holder as ImageViewHolder).bind(messages[position])
            3 -> (holder as AudioViewHolder).bind(messages[position])
            4 -> (holder as VideoViewHolder).bind(messages[position])
            5 -> (holder as LocationViewHolder).bind(messages[position])
            6 -> (holder as ContactViewHolder).bind(messages[position])
            7 -> (holder as NotificationViewHolder).bind(messages[position])
            8 -> (holder as DocumentViewHolder).bind(messages[position])
            9 -> (holder as PrivateViewHolder).bind(messages[position])
        }
        updating=false
    }

    /**
     * Base for all rows; both lookups are assigned to non-null LinearLayout fields, so a layout
     * without either id makes the holder fail while it is being constructed.
     */
    open inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bubbleLayout: LinearLayout = itemView.findViewById(R.id.bubble_layout)
        val bubbleLayoutParent: LinearLayout = itemView.findViewById(R.id.bubble_layout_parent)
        open fun bind(item: MessageViewModel) {}
    }

    /**
     * Shared bubble behaviour: background and side by direction, sender nick, time, delivery
     * status icon and the reply preview that is loaded on demand.
     */
    open inner class BubbleViewHolder(itemView: View) : MessageViewHolder(itemView) {
        val adapter: MessageListAdapter get() = this@MessageListAdapter
        private val nickText = itemView.findViewById<TextView>(R.id.nickTextView)
        private val timeText = itemView.findViewById<TextView>(R.id.chat_message_time)
        val replyLayout = itemView.findViewById<ConstraintLayout>(R.id.frameLayoutreply)
        val replyPanel = itemView.findViewById<View>(R.id.viewpanel)
        val replySquare = itemView.findViewById<View>(R.id.squareframe)
        val replyUsername = itemView.findViewById<TextView>(R.id.usernamereply)
        val replyMessage = itemView.findViewById<TextView>(R.id.messagereply)
        val replyImage = itemView.findViewById<ImageView>(R.id.image_reply)
        private val statusIcon = itemView.findViewById<ImageView>(R.id.imageView)
        var cacheKey = ""
        /**
         * Resets the whole bubble on every bind because holders are recycled between messages; any
         * state not set here can carry over from the previous message.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            // Restores the selection colour from the view model, so a recycled view does not keep
            // the highlight of whatever row used it before.
            applyBackground(itemView, item)
            if (item.message.isMine){
                nickText?.makeGone()
                bubbleLayout.setBackgroundResource(if (item.message.isMultimediaMessage()) R.drawable.msg_out_photo else R.drawable.msg_out)
                bubbleLayoutParent.gravity = Gravity.END
                statusIcon?.makeVisible()
                // The status bits are checked from 0x10 down to 4, so the first bit that is set
                // decides the icon. For example, status 0x0C, with bits 8 and 4 set, shows
                // ic_check_all_grey600_18dp, and a status with none of the three bits shows the
                // clock.
                if ((item.message.status and 0x10)==0x10){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.check_all)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
                else if ((item.message.status and 8)==8){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_check_all_grey600_18dp)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }else if ((item.message.status and 4)==4){
                        var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_check_grey600_18dp)
                        statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                        statusIcon.setImageDrawable(statusDrawable)
                }else{
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_clock_grey600_18dp)

                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
            }else {
                bubbleLayout.setBackgroundResource(if (item.message.isMultimediaMessage()) R.drawable.msg_in_photo else R.drawable.msg_in)
                bubbleLayoutParent.gravity = Gravity.START
                statusIcon?.makeGone()
            }
            if (chatType == 2 || chatType == 3) {
                if (!item.message.isMine) {
                    nickText?.makeVisible()
                    nickText.text = item.message.senderName
                    // -16777216 is 0xFF000000 as a signed int, so adding a six-digit hex string
                    // parsed as an int, for example "3366CC" giving 3368652, yields an ARGB colour
                    // with full alpha.
                    nickText.setTextColor(-16777216 + Integer.parseInt(item.message.nickNameColor(), 16))
                    nickText.setOnClickListener { listener.onSenderClicked(item.message) }
                }
            }
            if (chatType == 1) {
                nickText?.makeGone()
            }

            // The date string is parsed as epoch milliseconds and shown as 24-hour HH:mm; a
            // non-numeric date is only logged, and timeText keeps whatever text it already had.
            try {
                val sfd = SimpleDateFormat("HH:mm", Locale.US)
                val date = Date()
                date.time = java.lang.Long.parseLong(item.message.date)
                val sssss = sfd.format(date)
                timeText.text = sssss
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            if (item.message.replyToMessageId.isNotEmpty()) {
                // The replied-to message is looked up through ChatRepository and delivered to a
                // callback. The text views are changed inside a block posted to the main looper,
                // so the callback may safely arrive on another thread for that part.
                ChatRepository.factory.instance.subscribeToMessage(item.message.replyToMessageId) { reply: ChatMessage? ->
                    if (reply != null) {
                        Handler(Looper.getMainLooper()).post {
                            replyLayout?.makeVisible()
                            replyUsername?.makeVisible()
                            replyMessage?.makeVisible()
                            replyUsername.text = reply.senderName
                            replyMessage.text = reply.body
                            // For a non-location reply the thumbnail is hidden; for a location
                            // reply it stays as it was until the map bitmap arrives.
                            if (reply.messageType != "location") {
                                replyImage?.makeGone()
                            }
                        }
                        // A location reply needs two more asynchronous steps, the attachment and
                        // then the map bitmap from ApiManager.getLocation, and this chain runs
                        // outside the posted block.
                        if (reply.messageType == "location") {
                            reply.getAttachment { attachment ->
                                if (attachment != null) {
                                    val location = Attachment.convertExtrasToLocation(attachment.extraParams)
                                    ApiManager.Companion.getInstance().getLocation(location.latitude.toFloat(), location.longitude.toFloat()) { bitmap ->
                                        replyImage?.makeVisible()
                                        loadReplyImage(bitmap)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                replyLayout?.makeGone()
                replyUsername?.makeGone()
                replyMessage?.makeGone()
                replyImage?.makeGone()
            }
            // On a tap the row list is scanned for the id the message replies to, and
            // onReplyClicked is called with the index of each match; if the original is not in the
            // loaded list, nothing happens.
            replyLayout.setOnClickListener {
                val count = item.message.replyToMessageId.length
                if (count > 0) {
                    for (i in 0 until messages.size) {
                        if (item.message.replyToMessageId == messages[i].message.id) {
                            val localMessage = messages[i]
                            listener.onReplyClicked(i, localMessage.message)
                        }
                    }
                }

            }
        }

        /**
         * Glide refuses to start a load for a destroyed Activity, so the image is only loaded
         * while the hosting Activity is neither destroyed nor finishing; with any other kind of
         * context nothing is loaded.
         */
        fun loadReplyImage(bitmap: Bitmap?) {
            if (itemView.context is Activity) {
                val activity = itemView.context as Activity
                if (!activity.isDestroyed && !activity.isFinishing) {
                    Glide.with(itemView.context)
                            .load(bitmap)
                            .apply(RequestOptions()
                                    .placeholder(ColorDrawable(ContextCompat.getColor(replyImage.context, R.color.colorAccent)))
                                    .error(R.drawable.noimage)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(replyImage)
                }
            }
        }

        /**
         * Fades the whole row background from PrimaryLight to transparent over 1500 ms; it always
         * ends transparent, whatever selection colour the row had before.
         */
        fun playHighlightAnimation() {
            val previousColor = ApplicationSingleton.isExtensionsEnabled().resources.getColor(R.color.PrimaryLight)
            val newColor = ApplicationSingleton.isExtensionsEnabled().resources.getColor(R.color.transparent)
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), previousColor, newColor)
            colorAnimation.duration = (1500).toLong()
            colorAnimation.addUpdateListener { animator -> itemView.setBackgroundColor((animator.animatedValue as Int)) }
            colorAnimation.start()
        }

        /**
         * Unlike bind, every matching bit is checked in turn, from 2 up to 0x10, and each match
         * replaces the icon, so the highest of these bits wins. Status 0x12 shows the clock and
         * then check_all; a status with none of these bits leaves the current icon in place.
         */
        fun updateStatusIcon(item: ChatMessage) {
            if (item.isMine){
                statusIcon?.makeVisible()
                if ((item.status and 2)==2){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_clock_grey600_18dp)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
                if ((item.status and 4)==4){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_check_grey600_18dp)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
                if ((item.status and 8)==8){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.ic_check_all_grey600_18dp)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
                if ((item.status and 0x10)==0x10){
                    var statusDrawable = ContextCompat.getDrawable(ApplicationSingleton.isExtensionsEnabled(), R.drawable.check_all)
                    statusDrawable?.setBounds(100, 30, 100 + (statusDrawable.intrinsicWidth), 30 + (statusDrawable.intrinsicHeight))
                    statusIcon.setImageDrawable(statusDrawable)
                }
            }else{
                statusIcon?.makeGone()
            }
        }
    }

    /**
     * Adds the transfer controls shared by image, video, document and audio rows; subclasses call
     * super first and then adjust the buttons again for their own media.
     */
    private open inner class TransferViewHolder(itemView: View) : BubbleViewHolder(itemView) {
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBarDownloading)
        val downloadButton = itemView.findViewById<ImageButton>(R.id.downloadButton)
        val uploadButton = itemView.findViewById<ImageButton>(R.id.uploadButton)
        /**
         * The branches are checked in the order 0x20, 0x40, 0x80, 2, 1, so the first bit that is
         * set wins. For example, status 0x60 is handled only as 0x20: progress is hidden and the
         * buttons are hidden.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            val status = item.message.status
            if ((item.message.status and 0x20) == 0x20) {
                progressBar?.makeGone()
                if (item.message.isMine) {
                    uploadButton?.makeGone()
                    downloadButton?.makeGone()
                } else {
                    downloadButton?.makeGone()
                }
            } else if ((status and 0x40) == 0x40) {
                progressBar?.makeGone()
                if (item.message.isMine) {
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                }
            } else if ((status and 0x80) == 0x80) {
                progressBar?.makeVisible()
                progressBar.progress = 0
                if (item.message.isMine) {
                    uploadButton?.makeGone()
                } else {
                    downloadButton?.makeGone()
                }
            } else if ((status and 2) == 2) {
                if (item.message.isMine) {
                    uploadButton?.makeVisible()
                }
            } else if ((status and 1) == 1) {
                if (item.message.isMine) {
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                }
            } else {
                // With none of the checked bits set, the download button is shown whether or not
                // the message is outgoing.
                downloadButton?.makeVisible()
            }
        }

        /**
         * Runs for payload updates and follows bind's order for the first three bits, but differs
         * for the low bits: bit 2 hides the upload button, bit 1 shows it only for outgoing
         * messages, and without any match nothing changes.
         */
        open fun updateTransferState(item: ChatMessage) {
            if ((item.status and 0x20) == 0x20) {
                progressBar?.makeGone()
                if (item.isMine) {
                    uploadButton?.makeGone()
                } else {
                    downloadButton?.makeGone()
                }
            } else if ((item.status and 0x40) == 0x40) {
                progressBar?.makeGone()
                if (item.isMine) {
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                }
            } else if ((item.status and 0x80) == 0x80) {
                progressBar?.makeVisible()
                progressBar.progress = 0
                if (item.isMine) {
                    uploadButton?.makeGone()
                } else {
                    downloadButton?.makeGone()
                }
            } else if ((item.status and 2) == 2) {
                if (item.isMine) {
                    uploadButton?.makeGone()
                }
            } else if ((item.status and 1) == 1) {
                if (item.isMine) {
                    uploadButton?.makeVisible()
                }
            }

        }

    }

    /**
     * Shows the message body; everything else on the bubble comes from BubbleViewHolder.
     */
    private inner class TextViewHolder(itemView: View) : BubbleViewHolder(itemView) {
        private val messageText = itemView.findViewById<TextView>(R.id.message_text)
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            messageText?.makeVisible()
            messageText.text = item.message.body
        }
    }

    /**
     * Requests the map bitmap again on every bind; the bitmap callback loads it with Glide only
     * while the hosting Activity is still alive.
     */
    private inner class LocationViewHolder(itemView: View) : BubbleViewHolder(itemView) {
        val mapView = itemView.findViewById<ImageView>(R.id.imageView2)
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            // The map tap opens the media only outside selection mode.
            mapView.setOnClickListener {
                if (!selectionMode) {
                    listener.onOpenMedia(item.message)
                }
            }
            item.message.getAttachment { attachment ->
                if (attachment != null) {
                    val location = Attachment.convertExtrasToLocation(attachment.extraParams)
                    val parseFloat = location.latitude.toFloat()
                    val parseFloat1 = location.longitude.toFloat()
                    ApiManager.Companion.getInstance().getLocation(parseFloat,parseFloat1) { bitmap ->
                        if (itemView.context is Activity) {
                            val activity = itemView.context as Activity
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                Glide.with(itemView.context)
                                        .load(bitmap)
                                        .into(mapView)
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Image rows add a thumbnail, an optional caption and a self-destruct countdown made of a
     * circular progress bar, a counter text and a fixed-level countdown drawable.
     */
    private inner class ImageViewHolder(itemView: View) : TransferViewHolder(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.imageView2)
        val progressBar2 = itemView.findViewById<ProgressBar>(R.id.toolbar_progress_bar)
        val countText = itemView.findViewById<TextView>(R.id.textCount)
        private val timeIcon = itemView.findViewById<ImageView>(R.id.time_progress)
        val captionText = itemView.findViewById<TextView>(R.id.message_text)
        private var selfDestructTimer: CountDownTimer? = null
        private val countdownDrawable= CircularProgressDrawable()

        fun cancelSelfDestructTimer() {
            selfDestructTimer?.cancel()
            selfDestructTimer = null
        }

        /**
         * The countdown bar and counter are hidden at the start of each bind and shown again only
         * when the timer condition below holds.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            countdownDrawable.setColor(ContextCompat.getColor(ApplicationSingleton.isExtensionsEnabled(), R.color.white))
            timeIcon.setImageDrawable(countdownDrawable)

            countdownDrawable.level=82
            countdownDrawable.alpha=205
            progressBar2?.makeGone()
            countText?.makeGone()
            timeIcon.invalidate()

            downloadButton.setOnClickListener {
                if(!selectionMode){
                    listener.onDownloadClicked(item.message)
                }
            }
            uploadButton.setOnClickListener {
                if(!selectionMode){
                    listener.onUploadClicked(item.message)
                }
            }
            imageView.setOnClickListener {
                if(!selectionMode) {
                    listener.onOpenMedia(item.message)
                }
            }
            // The thumbnail is requested with the message's current state, and the caption is
            // filled in later from the attachment.
            ImageLoader.instance.showThumbnail(imageView, item.message, false)
            // The caption is updated on the main looper once the attachment is ready; when the
            // attachment is null or the message is not multimedia, the caption keeps its previous
            // visibility and text.
            item.message.getAttachment { attachment ->
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (attachment != null && item.message.isMultimediaMessage()) {
                            val param = Attachment.convertExtrasToMedia(attachment.extraParams)
                            if (param.text.isEmpty()) {
                                captionText?.makeGone()
                            } else {
                                captionText?.makeVisible()
                                captionText.text = param.text
                            }
                        }
                    }
                })
            }
            // The countdown runs only when the status equals 12848 exactly, not when a bit is set,
            // and the message has a positive selfDestruction.
            if (item.message.status == 12848 && item.message.selfDestruction > 0) {
                progressBar2.visibility = View.VISIBLE
                countText.visibility = View.VISIBLE
                startSelfDestructTimer(item.message)
            }
        }
        /**
         * Builds a fresh CountDownTimer over the delay returned by
         * ChatRepository.getSelfDestructionDelay, after cancelling any timer this holder already
         * had, so at most one timer per holder drives these views.
         */
        private fun startSelfDestructTimer(b: ChatMessage) {
            val b1=ChatRepository.factory.instance.getSelfDestructionDelay(b)
            try {
                if (selfDestructTimer!=null){
                    selfDestructTimer!!.cancel()
                }
            }catch (e: Exception){
                Log.i("TAG", "ERROR "+e.cause)
            }

            // The timer ticks once per second over the remaining delay in milliseconds; onFinish
            // only writes an empty log line, so when the countdown ends the row does not change.
            selfDestructTimer = object: CountDownTimer(b1.toLong(), 1000){
                override fun onFinish() {
                    Log.i("TAG", "")
                }
                override fun onTick(l: Long) {
                    // Progress counts elapsed whole seconds against selfDestruction. For example,
                    // selfDestruction 10 with 7400 ms left gives l/1000 = 7 and progress 10 - 7 +
                    // 1 = 4.
                    progressBar2.setMax(b.selfDestruction)
                    progressBar2.setProgress(b.selfDestruction - (l / 1000).toInt() + 1)
                    countText.setText(ChatUtils.formatClock(l))
                }
            }
            selfDestructTimer!!.start()
        }

        /**
         * After the shared update, bit 0x20 also makes the image open on tap; that listener does
         * not check selectionMode, unlike the one set in bind.
         */
        override fun updateTransferState(item: ChatMessage) {
            super.updateTransferState(item)
            if ((item.status and 0x20) == 0x20) {
                imageView.setOnClickListener { listener.onOpenMedia(item) }
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeGone()
            } else if ((item.status and 0x80) == 0x80) {
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeVisible()
            } else if ((item.status and 0x40) == 0x40) {
                if (item.isMine) {
                    downloadButton?.makeGone()
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                    uploadButton?.makeGone()
                }
            }
        }

        /**
         * Posts the new value to the progress bar's message queue, so it may be called off the
         * main thread; unlike the video and document versions, it does not make a hidden bar
         * visible.
         */
        fun updateUploadProgress(localMessage: ChatMessage, progress: Int) {
            progressBar.post { progressBar.progress = progress }
        }

    }

    /**
     * Video rows show a thumbnail with a play button whose visibility follows the status bits.
     */
    private inner class VideoViewHolder(itemView: View) : TransferViewHolder(itemView) {
        private val thumbnail = itemView.findViewById<ImageView>(R.id.imageView2)
        private val playButton = itemView.findViewById<ImageButton>(R.id.button_play)

        /**
         * The branches are checked in the order 0x20, 0x80, 0x4000, bit 1 clear, then the rest.
         * For example, status 0x4001 on an outgoing video hides play and progress, and status 0
         * hides play and download but shows upload for either direction.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            val status = item.message.status
            if ((status and 0x20) == 0x20) {
                playButton?.makeVisible()
                playButton.setOnClickListener {
                    if (!selectionMode) {
                        listener.onOpenMedia(item.message)
                    }
                }
            } else if ((status and 0x80) == 0x80) {
                progressBar?.makeVisible()
                playButton?.makeGone()
                if (item.message.isMine) {
                    uploadButton?.makeGone()
                } else {
                    downloadButton?.makeGone()
                }
            } else if ((status and 0x4000) == 0x4000) {
                if (item.message.isMine) {
                    playButton?.makeGone()
                    progressBar?.makeGone()
                }
            } else if ((status and 1) != 1) {
                playButton?.makeGone()
                downloadButton?.makeGone()
                uploadButton?.makeVisible()
            } else {
                playButton?.makeGone()
                if (item.message.isMine) {
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                }
            }
            // The listeners read item.message when tapped, not when bound, and the update methods
            // replace the message on this same view model, so a tap sees the latest ChatMessage.
            downloadButton.setOnClickListener {
                if (!selectionMode) {
                    listener.onDownloadClicked(item.message)
                }
            }
            uploadButton.setOnClickListener {
                if (!selectionMode) {
                    listener.onUploadClicked(item.message)
                }
            }
            // The thumbnail opens the video only if bit 0x20 is set at tap time and selection mode
            // is off.
            thumbnail.setOnClickListener {
                if ((item.message.status and 0x20) == 0x20 && !selectionMode) {
                    listener.onOpenMedia(item.message)
                }
            }
            ImageLoader.instance.showThumbnail(thumbnail, item.message, false)
            // Resets progress to 0 at the end of every bind, so a recycled holder does not show
            // the previous video's progress.
            progressBar.progress = 0
        }

         /**
          * Makes a hidden bar visible before posting the new progress value, so the first progress
          * event after a bind shows the bar.
          */
         fun updateDownloadProgress(localMessage: ChatMessage, progress: Int) {
             if (progressBar.visibility == View.GONE) {
                 progressBar?.makeVisible()
             }
             progressBar.post { progressBar.progress = progress }
         }

        /**
         * Requests the thumbnail again on every transfer-state change; for bit 0x20 both the play
         * button and the thumbnail open the video without a selection-mode check.
         */
        override fun updateTransferState(item: ChatMessage) {
            super.updateTransferState(item)
            ImageLoader.instance.showThumbnail(thumbnail, item, false)
            if ((item.status and 0x20) == 0x20) {
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeGone()
                playButton?.makeVisible()
                playButton.setOnClickListener { listener.onOpenMedia(item) }
                thumbnail.setOnClickListener { listener.onOpenMedia(item) }
            } else if ((item.status and 0x80) == 0x80) {
                playButton?.makeGone()
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeVisible()
            } else if ((item.status and 0x40) == 0x40) {
                if (item.isMine) {
                    downloadButton?.makeGone()
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                    uploadButton?.makeGone()
                }
            }
        }

    }

    /**
     * Fills the contact name and phone from the attachment's extra parameters on the main looper.
     */
    private inner class ContactViewHolder(itemView: View) : BubbleViewHolder(itemView) {
        val nameText = itemView.findViewById<TextView>(R.id.contact_username)
        val phoneText = itemView.findViewById<TextView>(R.id.item_subtitle)
        val contactLayout = itemView.findViewById<LinearLayout>(R.id.contact_layout)
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            item.message.getAttachment { attachment ->
                if (attachment!=null){
                    val contact = Attachment.convertExtrasToContact(attachment.extraParams)
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            nameText.text=contact.name
                            phoneText.text=contact.phone
                            if (!item.message.isMine){
                                contactLayout.setOnClickListener{
                                    if (!selectionMode) {
                                        listener.onOpenMedia(item.message)
                                    }
                                }
                            } else {
                                // Clears any listener left by an incoming contact that was bound
                                // to this recycled holder before.
                                contactLayout.setOnClickListener(null)
                            }

                        }
                    })
                }

            }
        }
    }


    /**
     * Document rows show a title, the attachment's fileLength as a plain number, and an icon
     * chosen from the content type.
     */
    private inner class DocumentViewHolder(itemView: View) : TransferViewHolder(itemView) {
        val documentLayout = itemView.findViewById<LinearLayout>(R.id.document_layout)
        val iconView =itemView.findViewById<CircleImageView>(R.id.document_icon)
        val sizeText=itemView.findViewById<TextView>(R.id.document_size)
        val titleText = itemView.findViewById<TextView>(R.id.document_title)

        override fun bind(item: MessageViewModel) {
            super.bind(item)
            // All view updates for the document wait for the attachment and then run on the main
            // looper; with a null attachment, title, size, icon and these listeners keep their
            // previous values.
            item.message.getAttachment { e ->
                if (e != null) {
                    val params=Attachment.convertExtrasToDocument(e.extraParams)
                    Handler(Looper.getMainLooper()).post(object:Runnable{
                        override fun run() {
                            titleText.text=params.text
                            sizeText.text=e.fileLength.toString()
                            // Content types are compared with Guava MediaType constants turned
                            // into strings, plus one literal type for the older spreadsheet
                            // format; any other type, including null, falls back to the PDF icon.
                            if (e?.contentType==MediaType.PDF.toString()){
                                iconView.setImageResource(R.drawable.ic_pdf)
                            }else if (e?.contentType==MediaType.OOXML_DOCUMENT.toString()){
                                iconView.setImageResource(R.drawable.ic_docx)
                            }else if (e?.contentType==MediaType.OOXML_SHEET.toString()){
                                iconView.setImageResource(R.drawable.ic_excel)
                            }else  if (e.contentType=="application/vnd.ms-excel"){
                                iconView.setImageResource(R.drawable.ic_excel)
                            }else  if (e?.contentType==MediaType.OOXML_PRESENTATION.toString()){
                                iconView.setImageResource(R.drawable.ic_pptx)
                            }else{
                                iconView.setImageResource(R.drawable.ic_pdf)
                            }
                            uploadButton.setOnClickListener {
                                if (!selectionMode) {
                                    listener.onUploadClicked(item.message)
                                }
                            }
                            documentLayout.setOnClickListener {
                                if (!selectionMode) {
                                    // An empty localPath means the file is not stored locally yet,
                                    // so a tap asks for a download; otherwise the tap opens the
                                    // file.
                                    if (e.localPath == "") {
                                        listener.onDownloadClicked(item.message)
                                    }else{
                                        listener.onOpenMedia(item.message)
                                    }
                                }
                            }
                            // Unlike the other two listeners here, this one does not check
                            // selectionMode.
                            downloadButton.setOnClickListener {
                                listener.onDownloadClicked(item.message)
                            }

                        }
                    })
                }

            }
        }

        /**
         * Shows the bar if it is gone and posts the progress value to its queue, so callers need
         * not be on the main thread.
         */
        fun updateUploadProgress(localMessage: ChatMessage, progress: Int) {
            if (progressBar.visibility == View.GONE) {
                progressBar?.makeVisible()
            }
            progressBar.post { progressBar.progress = progress }
        }

    }


    /**
     * Audio rows have a play button, a seek bar and a duration text; payloads 4, 5, 6, 7 and 8 and
     * MediaProgressPayload reach the small methods below without a full rebind.
     */
    private inner class AudioViewHolder(itemView: View) : TransferViewHolder(itemView) {
        private val playButton = itemView.findViewById<ImageButton>(R.id.button_play)
        private val durationText = itemView.findViewById<TextView>(R.id.audioLength)
        private val seekBar = itemView.findViewById<SeekBar>(R.id.seekBar)
        private val avatarView = itemView.findViewById<CircleImageView>(R.id.contactAvatarView)

        /**
         * resetPlayer, markPlaybackStopped and markPlaybackEnded each set the play icon and move
         * the seek bar to 0; showPlayIcon changes only the icon.
         */
        fun resetPlayer() {
            playButton.setImageResource(R.drawable.play)
            seekBar.progress = 0
        }

        fun markPlaybackStopped() {
            playButton.setImageResource(R.drawable.play)
            seekBar.progress = 0
        }

        fun showPlayIcon() {
            playButton.setImageResource(R.drawable.play)
        }

        /**
         * Also makes the duration text visible, since bind may have left it hidden when no
         * attachment was found.
         */
        fun showPauseIcon() {
            durationText?.makeVisible()
            playButton.setImageResource(R.drawable.pause)
        }

        fun markPlaybackEnded() {
            playButton.setImageResource(R.drawable.play)
            seekBar.progress = 0
        }

        /**
         * Own messages use the avatar of the SessionManager account; others look up the contact by
         * the owner's bare JID string, and a missing contact or avatar falls back to no_picture.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            if (item.message.isMine) {
                val scoootreple = SessionManager.getInstance().account
                if (scoootreple?.avatar!=null){
                    Glide.with(avatarView.context).load(scoootreple.avatar).into(avatarView)
                }else{
                    Glide.with(avatarView.context).load(R.drawable.no_picture).into(avatarView)
                }
            }else{
                val scooter= ChatDatabase.getContactStore().getContact(item.message.messageOwner.bareJidString)
                if (scooter?.avatar!=null){
                    Glide.with(avatarView.context).load(scooter.avatar).into(avatarView)
                }else{
                    Glide.with(avatarView.context).load(R.drawable.no_picture).into(avatarView)
                }
            }
            // These listeners are set right away, before the attachment arrives; the attachment
            // branch may replace the download listener once it runs.
            downloadButton.setOnClickListener { listener.onDownloadClicked(item.message) }
            uploadButton.setOnClickListener { listener.onUploadClicked(item.message) }
            // Once the attachment is known, on the main looper: an empty localPath shows download
            // and hides play; otherwise bit 0x20 decides between showing download or showing play
            // with a seek bar out of 100.
            item.message.getAttachment { attachment ->
                Handler(Looper.getMainLooper()).post {
                    if (attachment != null) {
                        durationText?.makeVisible()
                        durationText.setText(ChatUtils.formatClock(attachment.duration))
                    }
                    if (attachment != null && attachment.localPath == "") {
                        downloadButton?.makeVisible()
                        playButton?.makeGone()
                        if (!selectionMode) {
                            downloadButton.setOnClickListener {
                                listener.onDownloadClicked(item.message)
                            }
                        }
                    } else if ((item.message.status and 0x20) != 0x20) {
                        playButton?.makeGone()
                        downloadButton?.makeVisible()
                    } else {
                        downloadButton?.makeGone()
                        progressBar?.makeGone()
                        playButton?.makeVisible()
                        seekBar.max = 100
                        // Tapping the play button is routed to listener.onCancelTransfer, and only
                        // outside selection mode.
                        playButton.setOnClickListener {
                            if (!selectionMode) {
                                listener.onCancelTransfer(item.message)
                            }
                        }
                    }
                    // The icon follows the message's isPlaying flag, so a rebind during playback
                    // keeps the pause icon and does not reset the seek bar.
                    if (!item.message.isPlaying) {
                        playButton.setImageResource(R.drawable.play)
                        seekBar.setProgress(0)
                    } else {
                        playButton.setImageResource(R.drawable.pause)
                    }
                }
            }

        }

        /**
         * Sets the seek bar from the truncated progress and shows the position in milliseconds as
         * mm:ss. For example, position 125000 gives 2 minutes and 125 - 120 = 5 seconds, shown as
         * "02:05".
         */
        fun updateProgress(progress: Float, position: Int) {
            playButton.setImageResource(R.drawable.pause)
            seekBar.progress = progress.toInt()
            val hms = java.lang.String.format(
                    "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position.toLong()),
                    TimeUnit.MILLISECONDS.toSeconds(position.toLong()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position.toLong()))
            )
            durationText.text=hms
        }

        /**
         * The branches are checked in the order 0x20, 0x80, bit 1 clear, then 0x40, so the 0x40
         * branch is reached only when bit 1 is also set. For example, status 0x40 hides play and
         * shows download, while 0x41 on an outgoing message shows upload.
         */
        override fun updateTransferState(item: ChatMessage) {
            super.updateTransferState(item)
            if ((item.status and 0x20) == 0x20) {
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeGone()
                playButton?.makeVisible()
                playButton.setOnClickListener { listener.onCancelTransfer(item) }
            } else if ((item.status and 0x80) == 0x80) {
                playButton?.makeGone()
                downloadButton?.makeGone()
                uploadButton?.makeGone()
                progressBar?.makeVisible()
            } else if ((item.status and 1) != 1) {
                playButton?.makeGone()
                downloadButton?.makeVisible()
            } else if ((item.status and 0x40) == 0x40) {
                if (item.isMine) {
                    downloadButton?.makeGone()
                    uploadButton?.makeVisible()
                } else {
                    downloadButton?.makeVisible()
                    uploadButton?.makeGone()
                }
            }
        }

    }

    /**
     * Extends MessageViewHolder directly, so a locked row has no status icon, time or reply
     * preview; only the side, the nick and the lock button are bound.
     */
    private inner class PrivateViewHolder(itemView: View) : MessageViewHolder(itemView) {
        private val lockButton = itemView.findViewById<ImageButton>(R.id.lockButton)
        private val nameText = itemView.findViewById<TextView>(R.id.nickTextView)

        override fun bind(item: MessageViewModel) {
            super.bind(item)
            if (chatType == 1) {
                nameText?.makeGone()
            }
            if(item.message.isMine){
                bubbleLayout.setBackgroundResource(if (item.message.isMultimediaMessage()) R.drawable.msg_out_photo else R.drawable.msg_out)
                bubbleLayoutParent.gravity = Gravity.END
                nameText?.makeGone()
            }
            else{
                bubbleLayout.setBackgroundResource(if (item.message.isMultimediaMessage()) R.drawable.msg_in_photo else R.drawable.msg_in_photo)
                bubbleLayoutParent.gravity=Gravity.START
                nameText.text = item.message.senderName
                nameText.setOnClickListener { listener.onSenderClicked(item.message) }
            }
            // The lock tap reaches the listener only outside selection mode.
            lockButton.setOnClickListener { if(!selectionMode) listener.onLockClicked(item.message) }
        }
    }

    /**
     * Notification rows show only the body text and, for missed calls, one icon.
     */
    private inner class NotificationViewHolder(itemView: View) : MessageViewHolder(itemView) {
        private val messageText = itemView.findViewById<TextView>(R.id.message_text)
        private val missedVoiceIcon = itemView.findViewById<ImageView>(R.id.image_missed_call)
        private val missedVideoIcon = itemView.findViewById<ImageView>(R.id.image_missed_video_call)

        /**
         * Missed-call types show their own icon and hide the other one. Plain notifications hide
         * both icons.
         */
        override fun bind(item: MessageViewModel) {
            super.bind(item)
            if (item.message.messageType == "notification_missed_voice_call") {
                missedVoiceIcon.visibility = View.VISIBLE
                missedVideoIcon.visibility = View.GONE
                messageText.visibility = View.VISIBLE
                messageText.text = item.message.body
            } else if (item.message.messageType == "notification_missed_video_call") {
                missedVideoIcon.visibility = View.VISIBLE
                missedVoiceIcon.visibility = View.GONE
                messageText.visibility = View.VISIBLE
                messageText.text = item.message.body
            } else {
                missedVoiceIcon.visibility = View.GONE
                missedVideoIcon.visibility = View.GONE
                messageText.visibility = View.VISIBLE
                messageText.text = item.message.body
            }
        }
    }

    /**
     * The count is read straight from the current list, so it reflects any change made by the
     * mutation methods.
     */
    override fun getItemCount() = messages.size

    /**
     * Stops a running self-destruct countdown when an image holder leaves the screen, so its ticks
     * do not keep writing into a view that may next show another message.
     */
    override fun onViewRecycled(holder: MessageViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ImageViewHolder) {
            holder.cancelSelfDestructTimer()
        }
    }

    /**
     * Installs the tap and long-press handlers on a row's root view once, when the holder is
     * created; both look the message up again at event time through the holder's adapter position.
     */
    private fun attachClickListeners(targetView: View, holder: MessageViewHolder) {
        targetView.setOnClickListener {
            val adapterPosition = holder.adapterPosition
            // NO_POSITION comes up while the row is being removed or the adapter is being
            // refreshed; such events are ignored instead of indexing the list.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val f = messages[adapterPosition]
                val isMineReceived = (f.message.status and 4) == 4
                val isMineSent = (f.message.status and 0x20) == 0x20
                // Self-destructing messages never react to a tap or long press here, whatever
                // their type.
                if (f.message.selfDestruction <= 0) {
                    when (f.message.messageType) {
                        "text", "contact", "location" -> {
                            // Text, contact and location rows can be selected if they are incoming
                            // or have status bit 4; media rows can be selected only with status
                            // bit 0x20.
                            if(selectionMode){
                                if(!f.message.isMine){
                                    applySelectionBackground(f,targetView)
                                }else if (isMineReceived){
                                    applySelectionBackground(f,targetView)
                                }
                            } else {
                                listener.onMessageClicked(f.message)
                            }
                        }
                        "image", "video", "audio", "file" -> {
                            if(selectionMode){
                                if(isMineSent) {
                                    applySelectionBackground(f, targetView)
                                }
                            } else {
                                listener.onMessageClicked(f.message)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        // A long press on a selectable row turns on selectionMode and toggles that row. For
        // example, an own text with status 0x04 becomes selected, turns gray and is reported
        // through onMessageSelected.
        targetView.setOnLongClickListener {
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val f = messages[adapterPosition]
                val isMineReceived = (f.message.status and 4) == 4
                val isMineSent = (f.message.status and 0x20) == 0x20
                if (f.message.selfDestruction <= 0) {
                    when (f.message.messageType) {
                        "text", "contact", "location" -> {
                            if (!f.message.isMine || isMineReceived) {
                                selectionMode = true
                                applySelectionBackground(f,targetView)
                            }
                        }
                        "image", "audio", "file", "video" -> {
                            if (isMineSent) {
                                selectionMode = true
                                applySelectionBackground(f,targetView)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
            // Returning true consumes the long press, so the tap handler above does not also run
            // for the same gesture.
            true
        }
    }

    /**
     * Flips the view model's selected flag and colours the view at once with R.color.gray; a later
     * rebind paints selected rows through applyBackground with rgb(47,102,144) instead.
     */
    private fun applySelectionBackground(f: MessageViewModel, view: View) {
        if (selectionMode){
            f.selected = !f.selected
            if (f.selected) {
                view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.gray))
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
            }
            listener.onMessageSelected(f.message)
        }
    }


    /**
     * Carries audio playback progress for one message as a payload; updateProgress uses progress
     * for the seek bar and position in milliseconds for the time text.
     */
    class MediaProgressPayload(messageId: String, progress: Float, position: Int) {
        val messageId: String
        val progress: Float
        val position: Int

        init {
            this.messageId = messageId
            this.progress = progress
            this.position = position
        }
    }

        /**
         * Inserts from the last new item down to the first, each at index 0, so the new block
         * keeps its order. For example, [a, b, c] added before [x] passes through [c, x] and [b,
         * c, x] to [a, b, c, x], with one insert notification at 0 per item.
         */
        fun prependMessages(newMessages: ArrayList<MessageViewModel>) {
        if(!updating){
            for (i in newMessages.size - 1 downTo 0) {
                val message = newMessages[i]
                messages.add(0, message)
                notifyItemInserted(0)
            }
        }

    }

    /**
     * Appends under a lock on the list and notifies the new last index; for example, a list that
     * reaches 5 items reports an insert at 4.
     */
    fun addMessage(localMessage: MessageViewModel) {
        if(!updating){
            synchronized(messages) {
            messages.add(localMessage)
            notifyItemInserted(messages.size - 1)
        }
        }
    }

    /**
     * Passes the progress event through as the payload without changing the stored message; every
     * row whose id matches is notified.
     */
    fun updateMediaProgress(progress: OnMediaProgress) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == progress.messageId) {
                notifyItemChanged(i, progress)
            }
        }
        }
    }

    /**
     * Stores the new message and sends payload 7; the payload bind runs markPlaybackStopped on
     * audio rows and changes no other holder, though the stored message is used in later full
     * binds.
     */
    fun updateMessageState(localMessage: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == localMessage.id) {
                messages[i].message= localMessage
                notifyItemChanged(i, 7)
            }
        }
        }
    }

    /**
     * Stores the new message and sends a MediaProgressPayload, which only an audio holder showing
     * the same message id applies.
     */
    fun markMessageProgress(localMessage: ChatMessage,  progress: Float, position: Int) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == localMessage.id) {
                messages[i].message= localMessage
                notifyItemChanged(i, MediaProgressPayload(localMessage.id, progress, position))
            }
        }
        }
    }

    /**
     * Indexes the list directly, so a position outside 0 until size throws
     * IndexOutOfBoundsException.
     */
    fun getChatMessage(position: Int): ChatMessage {
        return messages[position].message
    }

    /**
     * Payload 5 only switches an audio row to the play icon.
     */
    fun updateMessageMedia(localMessage: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == localMessage.id) {
                messages[i].message= localMessage
                notifyItemChanged(i, 5)
            }
        }
        }
    }

    /**
     * Payload 8 makes the duration text visible and switches an audio row to the pause icon.
     */
    fun updateMessageProgress(chatMessage: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == chatMessage.id) {
                messages[i].message= chatMessage
                notifyItemChanged(i, 8)
            }
        }
        }
    }

    /**
     * Payload 9 plays the background fade; pos is passed through unchecked and must be a valid row
     * index.
     */
    fun highlightItem(pos: Int) {
        if(!updating){
            notifyItemChanged(pos, 9)
        }
    }

    /**
     * Payload 6 sets the play icon and moves an audio row's seek bar back to 0.
     */
    fun updateMessagePlayback(chatMessage: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == chatMessage.id) {
                messages[i].message=chatMessage
                notifyItemChanged(i, 6)
            }
        }
        }
    }

    /**
     * Payload 2 rebinds the matching row in full with the replaced message.
     */
    fun refreshMessage(chatMessage: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == chatMessage.id) {
                messages[i].message=chatMessage
                notifyItemChanged(i, 2)
            }
        }
        }
    }

    /**
     * Payload 1 refreshes only the status icon of bubble rows.
     */
    fun updateMessageInfo(t: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == t.id) {
                messages[i].message= t
                notifyItemChanged(i, 1)
            }
        }
        }
    }

    /**
     * Stores the new message at once but rebinds the row after 1000 ms; the row is addressed by
     * the index found now, so if rows are inserted during that second, the rebind hits whatever
     * row sits at that index then.
     */
    fun updateMessageDelayed(t: ChatMessage) {
        if(!updating){
            for (i in messages.indices) {
            if (messages[i].message.id == t.id) {
                messages[i].message= t
                // The no-argument Handler binds to the calling thread's Looper, so this must be
                // called on a thread that has one, normally the main thread.
                Handler().postDelayed(ItemRefreshTask(i, this, t), 1000)
            }
        }
        }
    }

    /**
     * Delayed full rebind of one row by index; the chatMessage it stores is not read when it runs.
     */
    internal inner class ItemRefreshTask(userid: Int, reference: MessageListAdapter, chatMessage: ChatMessage) : Runnable {
        private val reference: WeakReference<MessageListAdapter> = WeakReference(reference)
        private val chatMessage: ChatMessage
        private val mUserId: Int
        override fun run() {
            // Reads the adapter through a WeakReference; if it has already been cleared, the task
            // does nothing.
            val adapter: MessageListAdapter? = reference.get()
            // Payload 2 makes a full rebind of the row.
            adapter?.notifyItemChanged(mUserId, 2)
        }

        init {
            this.mUserId = userid
            this.chatMessage=chatMessage
        }
    }

    /**
     * Paints selected rows rgb(47,102,144) and everything else transparent, so every bind resets
     * the background left by selection toggling or the highlight fade.
     */
    private fun applyBackground(view: View, f: MessageViewModel) {
        if (!f.selected) {
            view.setBackgroundColor(Color.TRANSPARENT)
        } else {
            view.setBackgroundColor(Color.rgb(47,102,144))
        }
    }

    /**
     * Turns off selection mode and clears every selected flag without notifying the adapter, so
     * rows on screen keep their selection colour until something rebinds them.
     */
    fun clearSelection(){
        selectionMode=false
        for(i in 0 until  messages.size){
            if(messages[i].selected){
                messages[i].selected= false
            }
        }
    }

    /**
     * Uses the position as the item id, so an id belongs to a place in the list and not to a
     * particular message.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
