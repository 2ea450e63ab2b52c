/*
 * Brings the local chat store in line with a room's affiliation lists. It queries owners, admins
 * and members in turn and hands each entry to a matching handler through a participant lookup.
 * Each of the three queries has its own try block, so a failure on one list is printed and the
 * next list is still read. It runs only when a session account exists, and each handler receives
 * that account along with the manager and the chat. Unlike admins and members, owners are passed
 * on without an isEntityBareJid check.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.xmpp.JidRallavik
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.muc.Affiliate
import org.jivesoftware.smackx.muc.MultiUserChat
import com.orhanobut.logger.Logger

internal class OccupantSyncTask(
  private val outer: GroupChatManager,
  private val chat: MultiUserChat,
  private val rallavikChat: RallavikChat
) : Runnable {
  override fun run() {
    val account = SessionHolder.instance().account ?: return

    try {
      // If the owner query throws, no owners are handled and the admin query below still runs.
      val owners = chat.owners
      for (remoteParticipant in owners) {
        val remoteId = remoteParticipant.jid
        Logger.d(
          "Room name : " + rallavikChat.name + " owner jid: " + remoteParticipant.jid + " role: " + remoteParticipant.role + " nick: " + remoteParticipant.nick + " affiliation: " + remoteParticipant.affiliation
        )
        // OwnerAffiliateHandler receives the remote affiliate together with the stored participant
        // found for its JID.
        outer.chatStore.findParticipant(
          rallavikChat.id, JidRallavik(remoteId.asEntityBareJidIfPossible()), OwnerAffiliateHandler(
            remoteParticipant, account, outer, rallavikChat
          )
        )
      }
    } catch (e: SmackException.NoResponseException) {
      e.printStackTrace()
    } catch (e: XMPPException.XMPPErrorException) {
      e.printStackTrace()
    } catch (e: SmackException.NotConnectedException) {
      e.printStackTrace()
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }

    try {
      // Despite its name, this variable holds the admin list, and each entry goes to
      // AdminAffiliateHandler.
      val members = chat.admins
      for (remoteParticipant in members) {
        // Admin entries are logged at info level, while owners and members are logged at debug
        // level.
        Logger.i(
          "Room name : " + rallavikChat.name + " member jid: " + remoteParticipant.jid + " role: " + remoteParticipant.role + " nick: " + remoteParticipant.nick + " affiliation: " + remoteParticipant.affiliation
        )
        val id = remoteParticipant.jid
        // An entry that fails the check is skipped; the later admins and the members list
        // are still processed.
        if (!id.isEntityBareJid()) {
          continue
        }
        outer.chatStore.findParticipant(rallavikChat.id,
          JidRallavik(remoteParticipant.jid.asEntityBareJidIfPossible()),
          AdminAffiliateHandler(remoteParticipant, account, outer, rallavikChat))
      }
    } catch (e: SmackException.NoResponseException) {
      e.printStackTrace()
    } catch (e: XMPPException.XMPPErrorException) {
      e.printStackTrace()
    } catch (e: SmackException.NotConnectedException) {
      e.printStackTrace()
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }

    try {
      // This is the member-affiliation list, the last of the three queries, and a failure here
      // only prints the trace.
      val allparticipants: MutableList<Affiliate> = chat.members
      for (remoteParticipant in allparticipants) {
        Logger.d(
          "Room name : " + rallavikChat.name + " member jid: " + remoteParticipant.jid + " role: " + remoteParticipant.role + " nick: " + remoteParticipant.nick + " affiliation: " + remoteParticipant.affiliation
        )
        val id = remoteParticipant.jid
        // Same as above: an entry that fails the check is skipped.
        if (!id.isEntityBareJid()) {
          continue
        }
        // Each member whose JID passes the check is matched against the store and passed to
        // MemberAffiliateHandler.
        outer.chatStore.findParticipant(rallavikChat.id,
          JidRallavik(remoteParticipant.jid.asEntityBareJidIfPossible()),
          MemberAffiliateHandler(
            remoteParticipant, account, outer, rallavikChat
          ))
      }
    } catch (e: SmackException.NoResponseException) {
      e.printStackTrace()
    } catch (e: XMPPException.XMPPErrorException) {
      e.printStackTrace()
    } catch (e: SmackException.NotConnectedException) {
      e.printStackTrace()
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }
  }
}
