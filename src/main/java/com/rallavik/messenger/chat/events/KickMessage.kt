/*
 * Pairs a Boolean status with one ChatMessage, both fixed at construction.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.ChatMessage

class KickMessage(val status: Boolean, val message: ChatMessage)
