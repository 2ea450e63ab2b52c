/*
 * Declares the settings operations: loading, saving, resetting and refreshing settings, editing
 * profile fields, driving a backup restore and its completion, toggling auto-backup, and
 * dismissing.
 */
package com.rallavik.messenger.settings.view;

import com.rallavik.messenger.ResultCallback;

public interface SettingsPresenter extends ResultCallback<SettingsView> {
    void loadSettings();
    void saveSettings();
    void resetSettings();
    void updateProfile(String number, String accountName, String aboutMe);
    void startRestore();
    void cancelRestore();
    void selectBackup(String name);
    void setAutoBackup(boolean autoBackup);
    void onRestoreCompleted();
    void refresh();
    void dismiss();
}
