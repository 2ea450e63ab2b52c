package com.rallavik.messenger.xmpp

import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor

/**
 * Generator for unique hex id strings
 */
class UniqueIdGenerator() {

    /* ***********************************************
     * S T A T I C   M E M B E R S
     *************************************************/

    companion object {

        /**
         * Returns a new 24 character hex id
         */
        val nextId: String
            get() {

                // Masking keeps the counter to 24 bits so it fits six hex digits, even when the
                // random start is negative or wraps.
                val counterValue = counter.getAndIncrement() and 0x00ffffff
                val timeHex = unixTimeHex
                val machineIdentifierHex = Integer.toHexString(machineIdentifier)
                val processIdentifierHex = Integer.toHexString(processIdentifier)
                val counterHex = Integer.toHexString(counterValue)

                // Each padding assumes the hex fits its width, or substring throws. For example,
                // counter 0x1a becomes "00001a".
                val timePadding = "00000000".substring(0, 8 - timeHex.length)
                val machinePadding = "000000".substring(0, 6 - machineIdentifierHex.length)
                val processIdPadding = "0000".substring(0, 4 - processIdentifierHex.length)
                val counterPadding = "000000".substring(0, 6 - counterHex.length)
                // time:machine:processId:counter
                return "$timePadding$timeHex$machinePadding$machineIdentifierHex$processIdPadding$processIdentifierHex$counterPadding$counterHex"
            }

        /** The next id, under the call names the senders use. */
        @JvmStatic
        fun generateId(): String = nextId

        @JvmStatic
        fun nextId(): String = nextId

        /** The generator itself, as some callers name it. */
        val provider: Companion
            get() = this

        /**
         * Seconds since the epoch; eight hex digits hold values up to 0xffffffff.
         */
        private val unixTimeHex: String
            get() = java.lang.Long.toHexString(Date().time / 1000)

        /** id of the machine  */
        private val machineIdentifier: Int = floor(Math.random() * 0x00ffffff).toInt()

        /** id of the process  */
        private val processIdentifier: Int = floor(Math.random() * 0x00007fff).toInt()

        /** id counter  */
        private val counter = AtomicInteger(SecureRandom().nextInt())
    }
}
