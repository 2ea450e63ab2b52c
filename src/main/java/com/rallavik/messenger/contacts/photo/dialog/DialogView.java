package com.rallavik.messenger.contacts.photo.dialog;

/**
 * Dialog contract; progress, buttons and dismissal are each driven by separate calls.
 */
public interface DialogView {
  void hideDialogProgress();

  void showDialogProgress();

  /**
   * @param title the title to show in the view.
   * @param address the value to show with the title.
   */
  void showDialogMessage(String title, int address);

  void showDialogButtons();

  void showDialog();

  void finish();

  void dismissDialog();
}
