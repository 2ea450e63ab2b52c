/*
 * Event payload wrapping one AccountInfo object, with no message text attached.
 */
package com.rallavik.messenger.eventbus

import com.rallavik.messenger.account.AccountInfo

class UpdateUserInfo(val user: AccountInfo)
