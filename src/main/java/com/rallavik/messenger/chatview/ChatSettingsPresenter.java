/*
 * Presenter contract for a chat's settings: it binds a chat, shows SelectableContact items, and
 * handles load, save, reset, done and visibility events. Its ChatSettingsView arrives through
 * ResultCallback.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;
import com.rallavik.messenger.chat.model.RallavikChat;

import java.util.ArrayList;

public interface ChatSettingsPresenter extends ResultCallback<ChatSettingsView> {
  void bindSettingsChat(RallavikChat rallavikChat);

  void onSettingsRefresh();

  void showSettingsItems(ArrayList<SelectableContact> arrayList);

  void onSettingsDone();

  void onSettingsLoad();

  void onSettingsHidden();

  void onSettingsReset();

  void onSettingsSave();

  void onSettingsShown();
}
