/*
 * Callbacks for forwarding: a forward list sent alone or with a note, and a chat picked.
 */
package com.rallavik.messenger.chat.callbacks;

import com.rallavik.messenger.chat.model.ForwardList;
import com.rallavik.messenger.chat.model.RallavikChat;

import java.util.ArrayList;

public interface ForwardListener {
    void onForward(ForwardList forwardList);
    void onForwardWithNote(ForwardList forwardList, String note);
    void onChatSelected(RallavikChat chat);
    /**
     * Recipients arrive as plain strings together with the chat selected.
     */
    void onRecipientsChosen(ArrayList<String> recipients, RallavikChat selectedChat);
}
