/*
 * A ResultCallback specialised to BackupPresenter that adds no members.
 */
package com.rallavik.messenger.settings;

import com.rallavik.messenger.ResultCallback;

public interface BackupPresenterHolder extends ResultCallback<BackupPresenter> {
}
