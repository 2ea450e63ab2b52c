/*
 * View contract for single messages: showing, highlighting, showing deletions from a
 * DeleteMessages event, the author's name, and a message menu.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;
import com.rallavik.messenger.chat.events.DeleteMessages;
import com.rallavik.messenger.chat.model.ChatMessage;

public interface MessageView extends Startable {
  void showMessage(ChatMessage message);
  void showMessageHighlight(ChatMessage message, boolean active);
  void showDeletedMessages(DeleteMessages deleteEvent);

  void showMessageAuthor(String author);
  void showMessageMenu();
  void hideMessageMenu();
}
