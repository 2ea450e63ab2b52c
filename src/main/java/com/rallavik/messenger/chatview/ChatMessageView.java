package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;
import com.rallavik.messenger.chat.model.RallavikChat;

/**
 * Message pane view; progress and typing indicators each have paired show and hide calls.
 */
public interface ChatMessageView extends Startable {


  /**
   * @param rallavikChat to show.
   */
  void showChatInfo(RallavikChat rallavikChat);

  /**
   * @param rallavikChat update info to show in the view
   */
  void updateChatInfo(RallavikChat rallavikChat);

  void showMessages();

  /**
   * @param error message.
   */
  void showMessageError(String error);

  void showMessageProgress();

  void hideMessageProgress();

  void scrollToLatest();

  void showTyping();

  void hideTyping();
}
