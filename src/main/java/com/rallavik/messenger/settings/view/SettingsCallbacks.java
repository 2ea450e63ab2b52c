/*
 * Lets settings work show or hide a loading state and report errors by code.
 */
package com.rallavik.messenger.settings.view;

public interface SettingsCallbacks {
    void showLoading();

    void hideLoading();

    void showError(String messageCode);
}
