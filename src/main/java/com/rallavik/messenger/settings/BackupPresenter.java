/*
 * Adds a stop call to the start behaviour inherited from Startable.
 */
package com.rallavik.messenger.settings;

import com.rallavik.messenger.Startable;

public interface BackupPresenter extends Startable {
    void stop();
}
