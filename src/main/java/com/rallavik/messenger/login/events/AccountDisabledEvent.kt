/*
 * Empty class with no fields or members; instances differ only by type.
 */
package com.rallavik.messenger.login.events

class AccountDisabledEvent
