/*
 * Holds one mutable string that starts empty until assigned.
 */
package com.rallavik.messenger.utils

class DisplayText {
    var text : String = ""
}
