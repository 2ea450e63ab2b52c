/*
 * Single-method interface through which an action is reported by calling onAction.
 */
package com.rallavik.messenger.chat.view;

public interface ActionView {
    void onAction();
}
