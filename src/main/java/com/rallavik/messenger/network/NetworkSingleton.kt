/*
 * Instances come only from create, since the constructor is private, and each call builds a new
 * one.
 */
package com.rallavik.messenger.network

class NetworkSingleton private constructor() {

    fun setRetryCount(retryCount: Int) {
    }

    fun setEnabled(isEnabled: Boolean) {
    }

    companion object {
        fun create(): NetworkSingleton {
            return NetworkSingleton()
        }
    }
}
