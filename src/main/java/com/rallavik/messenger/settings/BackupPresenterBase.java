/*
 * Backup actions (refresh status, start, cancel, auto-backup and Wi-Fi-only toggles) on a
 * ResultCallback typed to BackupView.
 */
package com.rallavik.messenger.settings;

import com.rallavik.messenger.ResultCallback;

public interface BackupPresenterBase extends ResultCallback<BackupView> {
    void refreshStatus();

    void startBackup();

    void cancelBackup();

    void setAutoBackupEnabled(boolean enabled);

    void setWifiOnly(boolean wifiOnly);
}
