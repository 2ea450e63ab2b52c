/*
 * Key callback that does nothing, either when keys load or when loading fails.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.data.KeyManager

class NoOpKeyCallback internal constructor() : KeyManager.KeyCallback {
  override fun onFailed() {}

  override fun onKeysLoaded(id: String, publicKey: String, privateKey: String) {}
}
