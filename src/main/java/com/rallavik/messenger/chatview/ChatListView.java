/*
 * View contract for the chat list: it shows or updates ContactSelection lists, switches between
 * list and empty states, and receives a ChatViewListener through ResultCallback.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;

import java.util.ArrayList;

public interface ChatListView extends ResultCallback<ChatViewListener> {
  void showChats(ArrayList<ContactSelection> list);
  void showChatTitle(String text);
  void updateChats(ArrayList<ContactSelection> list);
  void scrollToTop();
  void hideChatList();
  void showChatEmpty();
  void showChatList();

  void refreshChats();
}
