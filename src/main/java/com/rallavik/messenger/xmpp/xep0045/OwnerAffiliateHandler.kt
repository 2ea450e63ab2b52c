/*
 * Reconciles one MUC owner affiliate with the local participant list. An existing participant is
 * promoted to role 1 and saved only when its role differs, and no chat message is stored. When
 * there is no participant and the affiliate has an affiliation, an owner entry is created and
 * loaded through manager.instance2. It is labelled with the MultiUserChatControllerLabelYou string
 * for the signed-in account, or with a looked-up name for anyone else.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.xmpp.JidRallavik
import org.jivesoftware.smackx.muc.Affiliate

class OwnerAffiliateHandler(
    private val affiliate: Affiliate,
    private val account: AccountInfo,
    private val manager: GroupChatManager,
    private val chat: RallavikChat,
) : (Participant?) -> Unit {
    override fun invoke(participant: Participant?) {
        with(participant) {
            if (this != null) {
                // role 1 is the owner role
                if (role != 1) {
                    // The role is set before updateRole, so the saved record carries the owner
                    // role.
                    role = 1
                    manager.instance2.updateRole(this)
                }
            } else {
                if (affiliate.affiliation != null) {
                    val jid = JidRallavik(affiliate.jid.asEntityBareJidIfPossible())
                    // The bare-JID comparison only decides between the self label and a contact
                    // name; both branches create an owner entry.
                    if (affiliate.jid.asEntityBareJidIfPossible()
                            .equals(account.jid.entityBareJid)
                    ) {
                        val ownerName =
                            ApplicationSingleton.isExtensionsEnabled()
                                .getString(R.string.MultiUserChatControllerLabelYou)
                        val currentParticipant =
                            Participant.createOwner(chat.id, jid, ownerName)
                        manager.instance2.onParticipantLoaded(currentParticipant)
                    } else {
                        val contact =
                            ContactCacheImpl.getInstance()
                                .getContact(affiliate.jid.asBareJid().toString())
                        // Tries the cached contact's display name, then the affiliate's nick, then
                        // an empty string. For example, an uncached affiliate that has a nick is
                        // shown under that nick.
                        val name = contact?.displayName
                            ?: affiliate.nick?.toString() ?: ""
                        val adminParticipant = Participant.createOwner(
                            chat.id,
                            JidRallavik(affiliate.jid.asEntityBareJidIfPossible()),
                            name,
                        )
                        manager.instance2.onParticipantLoaded(adminParticipant)
                    }
                }
            }
        }
    }
}
