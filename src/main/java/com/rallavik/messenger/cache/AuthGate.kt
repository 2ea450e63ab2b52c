package com.rallavik.messenger.cache

/**
 * The stored sign-in: whether a credential is kept, and replacing its password.
 */
interface AuthGate {
    fun isAuthenticated(): Boolean
    fun setToken(password: String)
}
