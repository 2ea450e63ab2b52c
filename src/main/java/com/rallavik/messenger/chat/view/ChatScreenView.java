/*
 * Contract for the chat screen: loading, empty and new-message states, status text with a color,
 * clearing, refreshing and scrolling messages, showing or updating a RallavikChat, enabling input,
 * keyboard, attachments panel, blocked state and menu, plus chat events delivered as AccountInfo
 * and hiding the typing indicator.
 */
package com.rallavik.messenger.chat.view;

import com.rallavik.messenger.chat.model.RallavikChat;
import com.rallavik.messenger.account.AccountInfo;

public interface ChatScreenView {

    void hideTyping();

    void scrollToBottom();

    void showLoading();

    void hideLoading();

    void showEmptyState();

    void clearMessages();

    void showNewMessages();

    void showStatus(String msg, int color);

    void handleChatEvent(AccountInfo event);

    void updateChat(boolean present, RallavikChat chat, boolean main);

    void showChat(RallavikChat chat);

    void enableInput();

    void disableInput();

    void showKeyboard();

    void refreshMessages();

    void showAttachments();

    void hideAttachments();

    void showBlocked();

    void showMenu();
}
