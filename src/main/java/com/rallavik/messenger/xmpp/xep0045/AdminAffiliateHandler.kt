/*
 * Reconciles one MUC admin affiliate with the local participant record for a chat. It works as a
 * function that takes that affiliate's Participant or null. With a participant, it promotes the
 * stored role to 2 and writes a system message into the chat: one kind when the affiliate is the
 * signed-in account, and a message naming the contact otherwise. With null, it creates and loads a
 * new participant entry. All persistence goes through manager.instance2.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.orhanobut.logger.Logger
import org.jivesoftware.smackx.muc.Affiliate

class AdminAffiliateHandler(
    private val affiliate: Affiliate,
    private val account: AccountInfo,
    private val manager: GroupChatManager,
    private val chat: RallavikChat,
) :
    (Participant?) -> Unit {
    override fun invoke(participant: Participant?) {
        with(participant) {
            if (this != null) {
                // role 2 is the admin role
                if (role != 2) {
                    // Reached only when the stored role differs, so calling again for an
                    // already-admin participant stores no second role update and no duplicate
                    // announcement.
                    Logger.i(
                        "update participant " +
                            "${affiliate.jid} -> ${this.jid.bareJidString} current role $role",
                    )
                    this.role = 2
                    // The role is set on the object first so that updateRole receives the promoted
                    // value.
                    manager.instance2.updateRole(this)
                    // Compares bare JIDs, so a resource on the affiliate JID does not change
                    // whether the change is treated as concerning the signed-in account.
                    if (affiliate.jid.asEntityBareJidIfPossible().equals(
                            account.jid.entityBareJid,
                        )
                    ) {
                        // For the account itself, a message without a name is built; it is stored
                        // and then set as the chat's last message, in that order.
                        val message = ChatMessage
                            .createAdminMeMessage(UniqueIdGenerator.nextId(), chat)
                        manager.instance2.storeMessage(message!!)
                        manager.instance2.updateLastMessage(chat, message)
                    } else {
                        val contact =
                            ContactCacheImpl.getInstance().getContact(this.jid.bareJidString)
                        // Prefers the contact cache's display name and falls back to the
                        // participant's nick when the JID is not cached or its contact has no
                        // display name.
                        val name = contact?.displayName ?: this.nick
                        val message = ChatMessage.createChangedAdminMessage(
                            UniqueIdGenerator.nextId(),
                            chat,
                            name,
                        )
                        manager.instance2.storeMessage(message!!)
                        manager.instance2.updateLastMessage(chat, message)
                    }
                }
            } else {
                // With no participant, nothing happens unless the affiliate carries an
                // affiliation.
                if (affiliate.affiliation != null) {
                    if (affiliate.jid.asEntityBareJidIfPossible().equals(account.jid.entityBareJid)) {
                        // The signed-in account is added through createParticipant with the
                        // MultiUserChatControllerLabelYou string, not through createAdmin.
                        val currentParticipant = Participant.createParticipant(
                            chat.id,
                            JidRallavik(affiliate.jid.asEntityBareJidIfPossible()),
                            ApplicationSingleton.isExtensionsEnabled()
                                .getString(R.string.MultiUserChatControllerLabelYou),
                        )
                        manager.instance2.onParticipantLoaded(currentParticipant)
                    } else {
                        val contact =
                            ContactCacheImpl.getInstance().getContact(affiliate.jid.asBareJid().toString())
                        // Unlike the non-null path, the fallback here is an empty string rather
                        // than a nick.
                        val name = contact?.displayName ?: ""
                        val adminParticipant = Participant.createAdmin(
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
