package com.rallavik.documents.util

import java.security.SecureRandom
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object InputValidator {

    fun isShorterThan(input: String, number: Int): Boolean {
        return input.length < number
    }

    // Validates that the input only consist of numbers, hyphens and whitespace
    fun isNumeric(input: String): Boolean {
        // The anchors plus find() require the whole string to match, and "+" makes an empty string
        // fail. Here "-" is a literal hyphen.
        return Pattern.compile("^[0-9-\\s]+$").matcher(input).find()
    }

    // Validates that the input only consist of numbers, letters, hyphens and whitespace, including 'enye' and accented vowels
    fun isValidName(input: String): Boolean {
        return Pattern.compile("^[a-zA-ZñÑáéíóúÁÉÍÓÚ0-9-\\s]+$").matcher(input).find()
    }

    // Checks that the input only consists of letters or whitespace, including 'enye' and accented vowels
    fun isLettersOnly(input: String): Boolean {
        // Anchored, so "a1" and "123" fail.
        return Pattern.compile("^[a-zA-ZñÑáéíóúÁÉÍÓÚ\\s]+$").matcher(input).find()
    }

    // Check if input is empty
    fun isEmpty(input: String): Boolean {
        return input.length == 0
    }

    // Check if input is zero
    fun isZero(input: String): Boolean {
        // Only the exact text "0" counts, so "00" and " 0" are false.
        return input == "0"
    }

    private val NUMBERS_AND_DIGITS = "0123456789ABCDEF".toCharArray()
    private val Alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray()
    private val rand = SecureRandom()

    // Generate UUID
    fun generateUuid(): String {
        // Eleven segments in groups of 2-1-1-1-3-1-4, joined by hyphens.
        return (randomHexSegment() + randomHexSegment() + "-"
                + randomHexSegment() + "-"
                + randomHexSegment() + "-"
                + randomHexSegment() + "-"
                + randomHexSegment() + randomHexSegment() + randomHexSegment() + "-"
                + randomHexSegment() + "-"
                + randomHexSegment() + randomHexSegment() + randomHexSegment() + randomHexSegment())
    }
    private fun randomHexSegment(): String{
        // The value is zero-padded, so a segment is always 4 hex digits. For example, 0x00AB
        // gives "00AB".
        return Integer.toHexString(Math.floor(Math.random() * 0x10000).toInt()).uppercase(Locale.ROOT).padStart(4, '0')
    }
    interface DateCallback {
        // Called when the date was chosen
        fun onDateSelected(date: Date)
    }
}
