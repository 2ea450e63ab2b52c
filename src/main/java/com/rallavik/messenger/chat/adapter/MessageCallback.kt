/*
 * Fills a bubble's reply preview from the replied-to message, or shows a not-available text when
 * that message is null. Everything runs in one runnable posted to the main looper, so invoke may
 * be called from any thread. For a message, it first requests the attachment and sets the preview
 * square, text or icon by message type. It then sets the sender label, text and colours by
 * ownership and by the adapter's chat type. Both steps write replyMessage, so which text stays
 * depends on when getAttachment calls its lambda.
 */
package com.rallavik.messenger.chat.adapter

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.google.common.net.MediaType

class MessageCallback(private val bubble: MessageListAdapter.BubbleViewHolder): (ChatMessage?) -> Unit {
    override fun invoke(messageResp: ChatMessage?) {

        Handler(Looper.getMainLooper()).post(Runnable {
                // The reply views are shown up front in every case; the null branch later only
                // hides the square and swaps in the fallback text.
                bubble.replyLayout?.makeVisible()
                bubble.replyUsername?.makeVisible()
                bubble.replyMessage?.makeVisible()
            if (messageResp != null) {
                // The attachment handed to this lambda may be null; each type branch checks it
                // before reading extraParams.
                messageResp.getAttachment { attachment: Attachment? ->
                    if (messageResp.messageType == "image" || messageResp.messageType == "video") {
                        bubble.replySquare?.makeVisible()
                        if (attachment != null && attachment.extraParams != null) {
                            val media = Attachment.convertExtrasToMedia(attachment.extraParams!!)
                            // The media caption becomes the preview text, falling back to the
                            // message text when the caption is empty.
                            bubble.cacheKey = if (media.text.isEmpty()) messageResp.message else media.text
                            bubble.replyMessage.text = bubble.cacheKey
                            // Flag 0 is Base64.DEFAULT. decodeByteArray returns null for bytes it
                            // cannot decode, and that result goes straight to loadReplyImage.
                            val decodedBytes = Base64.decode(attachment.thumbnail, 0)
                            val bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                            bubble.loadReplyImage(bmp)
                        }
                    } else if (messageResp.messageType == "audio") {
                        // Audio replies use the message text as the key and show no square.
                        bubble.cacheKey = messageResp.message
                        bubble.replySquare?.makeGone()

                    } else if (messageResp.messageType == "location") {
                        bubble.cacheKey = messageResp.message
                        bubble.replySquare?.makeVisible()
                        if (attachment != null && attachment.extraParams!=null) {
                        val location = Attachment.convertExtrasToLocation(attachment.extraParams!!)
                        val lat = location.latitude
                        val lng = location.longitude
                        // The coordinates are narrowed to Float for the map request. A null bitmap
                        // hides the square rather than leaving it empty.
                        ApiManager.getInstance().getLocation(lat.toFloat(), lng.toFloat()) { bitmap ->
                            if (bitmap != null) {
                                bubble.loadReplyImage(bitmap)
                            } else {
                                bubble.replySquare?.makeGone()
                            }
                        }
                            }
                    } else if (messageResp.messageType == "contact") {
                        bubble.replySquare?.makeGone()
                        if (attachment!=null&&attachment.extraParams!=null) {
                        val contact = Attachment.convertExtrasToContact(attachment.extraParams!!)
                        // For example, message "Shared" and contact name "Support" give the key
                        // "Shared: Support".
                        bubble.cacheKey = "${messageResp.message}: ${contact.name}"
                        }
                    } else if (messageResp.messageType == "text") {
                        bubble.replySquare?.makeGone()

                    } else if (messageResp.messageType == "DELETED") {
                        // Deleted messages show the fixed deleted text with no square.
                        bubble.replyMessage.text = ApplicationSingleton.appContext().getString(R.string.message_deleted)
                        bubble.replySquare?.makeGone()
                    } else if (messageResp.messageType=="file"){
                        if (attachment!=null&& attachment.extraParams!=null) {
                            val document = Attachment.convertExtrasToDocument(attachment.extraParams!!)
                            bubble.replyMessage.text = document.text
                        }
                        // The icon is chosen by matching contentType against MediaType string
                        // forms. A null attachment or an unmatched type leaves replyImage
                        // unchanged.
                        if (attachment?.contentType==MediaType.PDF.toString()) {
                            bubble.replyImage.setImageResource(R.drawable.ic_pdf)
                        } else if (attachment?.contentType==MediaType.OOXML_DOCUMENT.toString()) {
                            bubble.replyImage.setImageResource(R.drawable.ic_excel)
                        } else if (attachment?.contentType==MediaType.OOXML_SHEET.toString()) {
                            bubble.replyImage.setImageResource(R.drawable.ic_pptx)
                        } else if (attachment?.contentType==MediaType.OOXML_PRESENTATION.toString()) {
                            bubble.replyImage.setImageResource(R.drawable.ic_docx)
                        }
                    }
                }
            }
            if (messageResp != null) {
                bubble.replyMessage?.makeVisible()
                // Own messages always get the fixed "Tú" label and the outgoing reply colour on
                // the name and panel, whatever the chat type.
                if (messageResp.isMine) {
                    bubble.replyUsername.text="Tú"
                    bubble.replyMessage.text=messageResp.message
                    bubble.replyUsername.setTextColor(ContextCompat.getColor(bubble.replyUsername.context, R.color.color_reply_outgoing_message))
                    bubble.replyPanel.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(bubble.replyPanel.context, R.color.color_reply_outgoing_message))
                }
                // For chat type 1, other senders get their name and the fixed incoming colour.
                // Type 2 uses a per-sender colour, and any other type leaves these labels as they
                // were.
                if(bubble.adapter.chatType==1){
                    if (messageResp.isMine != true) {
                        bubble.replyUsername.text=messageResp.senderName
                        bubble.replyUsername.setTextColor(ContextCompat.getColor(bubble.replyUsername.context, R.color.color_reply_incoming_message))
                        bubble.replyPanel.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(bubble.replyPanel.context, R.color.color_reply_incoming_message))
                        bubble.replyMessage.text=messageResp.message
                    }
                }
                    else if( bubble.adapter.chatType==2) {
                        if (messageResp.isMine != true) {
                            bubble.replyUsername.text=messageResp.senderName
                            // opaque alpha added to the sender's RGB hex colour
                                bubble.replyUsername.setTextColor((-0x1000000).toLong().toInt() + Integer.parseInt(messageResp.nickNameColor(), 16))
                            // For example, nickNameColor "1E88E5" parses to 0x1E88E5, and adding
                            // -0x1000000 gives 0xFF1E88E5. The string must be plain RGB hex, or
                            // parseInt throws.
                            bubble.replyPanel.backgroundTintList = ColorStateList.valueOf((-0x1000000).toLong().toInt() + Integer.parseInt(messageResp.nickNameColor(), 16))
                            bubble.replyMessage.text=messageResp.message
                        }


                    }

            } else {
                // A null reply hides the square and replaces the text, but the username keeps
                // whatever the view held before.
                bubble.replySquare?.makeGone()
                bubble.replyMessage.text = ApplicationSingleton.appContext().getString(R.string.message_not_available)
            }
        })



    }
}
