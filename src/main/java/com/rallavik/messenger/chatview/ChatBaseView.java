/*
 * Marker view contract that adds no methods beyond those of Startable.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;

public interface ChatBaseView extends Startable {

}
