/*
 * Holds a single Boolean status, fixed when the instance is built.
 */
package com.rallavik.messenger.chat.events

class NetworkConnected(val status: Boolean)
