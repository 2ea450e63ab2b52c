/*
 * Holds one shared AuthSession built from the AuthGate that ChatDatabase supplies. It forwards
 * isAuthenticated and setToken to that gate unchanged.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.database.ChatDatabase

class AuthSession private constructor(private val delegate : AuthGate)
    : AuthGate {

    companion object Factory {
        private val instance =
            AuthSession(ChatDatabase.getAuthGate())
        fun getInstance() : AuthSession {
            return instance
        }
    }

    override fun isAuthenticated(): Boolean {
        return delegate.isAuthenticated()
    }

    override fun setToken(password: String) {
        delegate.setToken(password)
    }
}
