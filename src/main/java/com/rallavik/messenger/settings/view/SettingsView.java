/*
 * Declares what a settings view must offer besides starting: stopping, releasing, username and
 * password checks, a session refresh and a form-based login.
 */
package com.rallavik.messenger.settings.view;

import com.rallavik.messenger.Startable;
import com.rallavik.messenger.login.model.LoginForm;

public interface SettingsView extends Startable {
    void stop();
    void release();
    boolean isValidUsername(String username);
    boolean isValidPassword(String password);
    void refreshSession();
    void login2(LoginForm loginForm);
}
