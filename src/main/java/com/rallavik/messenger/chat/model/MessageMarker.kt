/*
 * Per-recipient record for one message, keyed by message id and jid, whose receipt and display
 * times are held as millisecond-epoch strings and formatted into labels on request.
 */
package com.rallavik.messenger.chat.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageMarker(val messageId: String, val jid: String) {
    var timeReceived: String? = null
    var timeDisplayed: String? = null
    var nick :String? = null

    /**
     * Parses the string as epoch milliseconds and formats it in the default time zone; "0" under
     * UTC gives 01/01/1970 00:00. Null gives "", and non-numeric text throws
     * NumberFormatException.
     */
    fun getTimeDisplayedLabel(): String {
        if (timeDisplayed != null) {
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            val date = Date()
            timeDisplayed?.let {
                date.time = it.toLong()
                return sdf.format(date)
            }
        }
        return ""
    }

    /**
     * Same parsing and format as getTimeDisplayedLabel, applied to timeReceived.
     */
    fun getTimeReceivedLabel(): String {
        if (timeReceived != null) {
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            val date = Date()
            timeReceived?.let {
                date.time = it.toLong()
                return sdf.format(date)
            }
        }
        return ""
    }
}
