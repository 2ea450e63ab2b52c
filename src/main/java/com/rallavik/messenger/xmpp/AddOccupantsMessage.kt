/*
 * Builds the groupchat notice that occupants were added to a dialog, with body "add", the chat.add
 * subtype, license, sender nick, the caller's occupants extension and a photo extension holding
 * the dialog id.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.PhotoExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import org.jivesoftware.smack.packet.Message

class AddOccupantsMessage(nick: String, occupantsExtension: OccupantsExtension, licenseId: Int, dialogId: String) : MessageBuilder() {
    init {
        setBody("add")
        setType(Message.Type.groupchat)
        addSubtype("chat.add")
        addLicense(licenseId)
        addNick(nick)
        extensions.add(occupantsExtension)
        extensions.add(PhotoExtension(dialogId))
    }
}
