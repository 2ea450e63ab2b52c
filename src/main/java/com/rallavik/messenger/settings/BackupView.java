/*
 * Startable view with empty, loading, success and error states, plus separately toggled restore
 * progress.
 */
package com.rallavik.messenger.settings;

import com.rallavik.messenger.Startable;

public interface BackupView extends Startable {
    void showEmpty();

    void showLoading();

    void showSuccess();

    void showError();

    void showRestoreProgress();

    void hideRestoreProgress();
}
