/*
 * Data class bundling email, cellphone and jid, with value-based equality and copy.
 */
package com.rallavik.messenger.eventbus

import com.rallavik.messenger.xmpp.JidRallavik

data class SharedInfoViewModel(val email: String, val cellphone: String, val jid: JidRallavik)
