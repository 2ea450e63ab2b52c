/*
 * Tracks time from a supplied base by adding the local milliseconds elapsed since setBaseTime,
 * through one shared instance.
 */
package com.rallavik.messenger.utils

class SyncedClock {
    private var baseTime = 0L
    private var startTime = 0L

    fun setBaseTime(time: Long) {
        startTime = System.currentTimeMillis()
        baseTime = time
    }

    fun getCurrentTime() : Long {
        // Before any setBaseTime call, both fields are zero, so this returns the plain local
        // clock.
        return (System.currentTimeMillis() - startTime) + baseTime
    }

    companion object {
        @JvmField val instance = SyncedClock()

        fun getInstance() : SyncedClock {
            return instance
        }
    }
}
