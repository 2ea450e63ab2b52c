/*
 * Holds the username and password that a login attempt submits.
 */
package com.rallavik.messenger.login.model

data class LoginForm(
        val username: String,
        val password: String
)
