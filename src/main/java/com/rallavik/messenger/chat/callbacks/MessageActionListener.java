/*
 * Callbacks through which a message view reports user actions: closing, opening, saving or sharing
 * attachments, changing markers, copying or replying to a message, opening links, refreshing and
 * retrying.
 */
package com.rallavik.messenger.chat.callbacks;

import com.rallavik.messenger.chat.model.Attachment;
import com.rallavik.messenger.chat.model.ChatMessage;
import com.rallavik.messenger.chat.model.MessageMarker;

import java.util.ArrayList;

public interface MessageActionListener {

    public void onClose();

    public void onAttachmentOpen(Attachment attachments);

    /**
     * Unlike the added and removed variants, this one also passes the message the markers belong
     * to.
     */
    public void onMarkersChanged(ArrayList<MessageMarker> markerList, ChatMessage message);

    public void onAttachmentSave(Attachment attachment);

    public void onAttachmentShare(Attachment attachment);

    public void onRefresh();

    public void onMarkersAdded(ArrayList<MessageMarker> markerList);

    public void onMarkersRemoved(ArrayList<MessageMarker> markerList);

    public void onMessageCopy(ChatMessage message);

    public void onMessageReply(ChatMessage message);

    public void onRetry();

    public void onLinkOpen(String url);


}
