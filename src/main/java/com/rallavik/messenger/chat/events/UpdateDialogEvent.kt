/*
 * Holds a nullable, reassignable RallavikChat, so receivers must handle null.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.RallavikChat

class UpdateDialogEvent(var qchat: RallavikChat?)
