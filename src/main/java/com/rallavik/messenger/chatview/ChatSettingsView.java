/*
 * View contract for chat settings: a title, an error text, closing, and a SelectableContact set as
 * its listener.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;

public interface ChatSettingsView extends Startable {
  void setSettingsListener(SelectableContact selectableContact);

  void showSettingsTitle(String missingTitle);

  void showSettingsError(String historyCleared);

  void closeSettings();
}
