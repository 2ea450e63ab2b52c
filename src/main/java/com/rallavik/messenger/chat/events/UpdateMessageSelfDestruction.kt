/*
 * Memberless class; an instance carries no data, only its type.
 */
package com.rallavik.messenger.chat.events

class UpdateMessageSelfDestruction
