/*
 * Chat list presenter contract: it handles refresh and selection by a chat string, and a
 * ChatTitleView arrives through ResultCallback.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;

public interface ChatListPresenter extends ResultCallback<ChatTitleView> {
  void showNoConnection();

  void onRefresh();

  void onChatSelected(String chats);

  void showNameRequired();

  void showSubjectChanged();
}
