/*
 * Adds a local participant entry for a MUC member affiliate, but only when no Participant exists
 * for it. An existing participant is left untouched, so its role is never changed here. The
 * signed-in account is loaded through onParticipantLoaded with the MultiUserChatControllerLabelYou
 * string, and anyone else goes through manager.addMember with the cached contact's display name.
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

class MemberAffiliateHandler(
    private val affiliate: Affiliate,
    private val account: AccountInfo,
    private val manager: GroupChatManager,
    private val chat: RallavikChat,
) : (Participant?) -> Unit {
    override fun invoke(participant: Participant?) {
        with(participant) {
            // A non-null participant, or an affiliate without an affiliation, makes the call a
            // no-op.
            if (this == null) {
                if (affiliate.affiliation != null) {
                    if (affiliate.jid.asEntityBareJidIfPossible().equals(
                            account.jid.entityBareJid,
                        )
                    ) {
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
                        // Falls back to an empty string, not the affiliate nick, when the contact
                        // is not cached or has no display name.
                        val name = contact?.displayName ?: ""
                        manager.addMember(
                            chat.id,
                            JidRallavik(affiliate.jid.asEntityBareJidIfPossible()),
                            name,
                        )
                    }
                }
            }
        }
    }
}
