/*
 * Reports whether the device runs Android 9 (API 28) or newer, and whether the compat fingerprint
 * manager detects fingerprint hardware.
 */
package com.rallavik.messenger.utils

import android.content.Context
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

object FingerprintHelper {
    val isAtLeastPie: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P


    fun isFingerprintHardwareDetected(context: Context): Boolean {
        val managerCompat = FingerprintManagerCompat.from(context)
        return managerCompat.isHardwareDetected
    }
}
