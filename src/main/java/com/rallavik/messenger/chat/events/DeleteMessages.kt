/*
 * Wraps an ArrayList of strings; the list is stored, not copied.
 */
package com.rallavik.messenger.chat.events

import java.util.ArrayList

class DeleteMessages(val messages : ArrayList<String>)
