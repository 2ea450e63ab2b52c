package com.rallavik.messenger.settings.view;

import com.rallavik.messenger.Startable;

public interface SettingsView extends Startable {
}
