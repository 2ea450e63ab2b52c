/*
 * Presenter contract behind a chat screen, which receives its ChatMessageView through
 * ResultCallback. It covers the view lifecycle, opening, pinning, closing and muting chats, and
 * paging older and newer history. It also covers typing and keyboard events, and sending.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;
import com.rallavik.messenger.chat.events.TypingEvent;
import com.rallavik.messenger.chat.model.RallavikChat;

import java.util.List;

public interface ChatPresenter2 extends ResultCallback<ChatMessageView> {
  void onAttachClicked();
  void onViewCreated2();

  void onViewDestroyed();

  void onChatOpened(RallavikChat rallavikChat);
  void onChatPinned(RallavikChat rallavikChat);
  void onRefreshRequested();
  void onChatClosed(RallavikChat rallavikChat);
  void onChatUnpinned(RallavikChat rallavikChat);

  void loadHistory();
  void loadNewer();
  void onRetry();
  void onReconnect();
  /**
   * The four edges of the new layout bounds arrive in left, top, right, bottom order.
   */
  void onLayoutChanged(int left, int top, int right, int bottom);

  void onTypingStopped();

  void onTypingEvent(TypingEvent typingEvent);

  void onEmojiClicked();
  void onKeyboardShown();

  void setLoading(boolean loading);

  /**
   * @param users the chats to show.
   */
  void showChatItems(List<? extends RallavikChat> users);

  /**
   * Counterpart of showChatItems that takes further chat items.
   */
  void appendChatItems(List<? extends RallavikChat> users);
  void onSendClicked();

  void onKeyboardHidden();

  void onScrollEnd();
  void onTyping();
  /**
   * checkboxState is the mute state to apply to the given chat.
   */
  void setChatMuted(RallavikChat rallavikChat, boolean checkboxState);

  void onBackPressed();

  void showNewDialog();

  void showRestricted();
}
