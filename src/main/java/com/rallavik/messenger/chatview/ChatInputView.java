package com.rallavik.messenger.chatview;

import com.rallavik.messenger.chat.model.RallavikChat;
import com.rallavik.messenger.xmpp.JidRallavik;

/**
 * Input view for a bound chat. Text can be appended, replaced or cleared by separate calls.
 */
public interface ChatInputView {
  /**
   * @param textInput to be appended to the current text.
   */
  void appendInputText(String textInput);

  /**
   * @param chat the chat to bind the view to.
   */
  void bindChat(RallavikChat chat);

  void clearInput();

  /**
   * @param text input to set.
   */
  void setInputText(String text);

  /**
   * @param model the listener to set.
   */
  void setInputListener(ProfileViewModel model);

  /**
   * @param presence the presence to show.
   */
  void showInputPresence(JidRallavik presence);

  /**
   * @param mode the mode to set it into.
   */
  void setInputMode(int mode);
}
