/*
 * Listener contract for text changes, attach and detach, and vertical position changes, on top of
 * Startable.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;

public interface ChatViewListener extends Startable {
    void onTextChanged(String message);

    void onAttach();

    void onDetach();

    /**
     * @param y the new position.
     */
    void onPositionChanged(int y);
}
