/*
 * Once the recipient's keys load, encrypts the message body with the public key and sends the
 * ciphertext with the message through the API push notification call. A failed key load sends
 * nothing.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.data.KeyManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.xmpp.JidRallavik

class PushNotificationKeyCallback internal constructor(
  private val message: ChatMessage,
  private val jid: JidRallavik
) : KeyManager.KeyCallback {
  override fun onKeysLoaded(id: String, publicKey: String, privateKey: String) {
    //Encrypt our message based on a public key
    val encryptedMessage = CryptoHelper.instance.encrypt(message.body, publicKey)
    ApiManager.getInstance().sendPushNotification(
      message, jid.jidString, encryptedMessage, 9
    )
  }

  override fun onFailed() {}
}
