/*
 * Presenter contract for a message list, which receives its MessageView through ResultCallback. It
 * shows a list with a query and a visibility flag, and it refreshes, loads and deletes messages
 * and sets their read state.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;
import com.rallavik.messenger.chat.model.ChatMessage;

import java.util.ArrayList;

public interface MessageListPresenter extends ResultCallback<MessageView> {
  void showMessageList(ArrayList<ChatMessage> messageList, String query, boolean show);

  void onMessagesRefresh();

  void onMessagesHidden();

  void onMessagesVisible();

  void loadMessage(String message);

  void deleteMessage(String chatId, String messageId);

  void setMessageRead(String messageId, boolean active);
}
