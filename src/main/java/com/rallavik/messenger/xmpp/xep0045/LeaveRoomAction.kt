/*
 * Leaves a multi-user chat room once a connection test reports its status. If the current account
 * is the room's only owner, it first hands ownership to someone else. It runs as the callback of
 * that test and gives false at once for any status other than CONNECTED. After removing the
 * account's membership and leaving the room, it either asks the API to delete the account from the
 * room, leaving the local cleanup to DeleteRoomCallback, or does that cleanup itself. The boolean
 * callback gets true after a finished leave and false on the failures caught here, but a missing
 * session account returns without calling it.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.eventbus.XMPPErrorEvent
import com.rallavik.messenger.eventbus.XMPPNotConnected
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.muc.MultiUserChat

/**
 * The constructor values are public so that DeleteRoomCallback, AssignOwnerAction and
 * RemoveParticipantAction can reach the manager, room, chat and result callback through this
 * instance.
 */
internal class LeaveRoomAction constructor(
  val outer: GroupChatManager,
  val muc: MultiUserChat,
  val chat: RallavikChat,
  val callback: (Boolean) -> Unit
) : (ConnectionManager.ConnectionStatus) -> Unit {

  override fun invoke(testConnectionResponse: ConnectionManager.ConnectionStatus) {
    if (testConnectionResponse != ConnectionManager.ConnectionStatus.CONNECTED) {
      this.callback(false)
      return
    }
    val account = SessionHolder.instance().account ?: return

    try {
      // Each of these is a blocking room query that can throw the exceptions caught below, before
      // any change has been made.
      val members = muc.members
      val owners = muc.owners
      // false only when we are the sole owner and nobody is left to take over the room
      var removeMember = false
      if (owners.size == 1) {
        // Both sides are bare JID strings, so a resource on the owner's JID does not affect the
        // match.
        if (owners[0].jid.asBareJid().toString() == account.jid.jidString) {
          val admins = muc.admins
          when {
            // Admins are checked first: with two admins and five members, the first admin becomes
            // owner and the members list is not used.
            admins != null && admins.size > 0 -> {
              //assign new owner
              val admin = admins[0]
              val remoteId = admin.jid

              // Ownership is requested directly with a null participant, unlike the member branch,
              // which first looks the member up in the chat store.
              outer.handleOwnerChange(muc, remoteId.asEntityBareJidIfPossible(), null)
              removeMember = true
            }
            members != null && members.size > 0 -> {
              val member = members[0]
              val remoteId = member.jid

              //assign new owner
              outer.chatStore.findParticipant(chat.id,
                JidRallavik(remoteId.asEntityBareJidIfPossible()),
                AssignOwnerAction(
                  member, this
                ))
              removeMember = true
            }
          }
        } else {
          //we are not owner
          removeMember = true
        }
      } else {
        removeMember = true
      }
      // The membership removal result decides the branch below, but leave() runs whatever that
      // result is.
      val removeResult = outer.removeChatMembers(muc, account.jid.jidString)
      //call leave
      muc.leave()

      if (removeResult) {
        // With removeMember true, the local cleanup is left to DeleteRoomCallback once the server
        // answers, and the return skips the cleanup here. Otherwise the same cleanup runs without
        // a server delete or a leave status update.
        if (removeMember) {
          //delete room attendee
          ApiManager.getInstance().deleteParticipantFromRoom(
            muc.room.localpart.toString(), account.jid
              .jidString, account.jid
              .jidString, DeleteRoomCallback(
              account, this
            )
          )
          return
        }

        //remove bookmark
        outer.bookmarkManager?.removeBookmarkedConference(chat.remoteJid.entityBareJid)

        //update room status
        outer.leaveRoomState(chat)

        //remove from participants
        outer.chatStore.findParticipant(chat.id, account.jid) {
          // As in DeleteRoomCallback, a found participant is marked changed in the store and null
          // is ignored.
          RemoveParticipantAction(
            this
          ).invoke(it)
        }

        //save left room message to store
        val message = ChatMessage.createActionYouLeft(chat)
        // Here the room status is updated before the message is stored, the reverse of
        // DeleteRoomCallback's order.
        ChatManager2.instance().updateRoomStatus(chat, 3)
        outer.chatStore.storeMessage(message!!)
        outer.chatStore.updateLastMessage(chat, message)
        this.callback(true)
      } else {
        val errorMsg = ApplicationSingleton
          .instance
          .resources
          .getString(R.string.MultiUserChatControllerErrorFailedLeaveGroup)
        EventBus.getDefault().post(XMPPErrorEvent(errorMsg))
        this.callback(false)
      }
    } catch (e: SmackException.NoResponseException) {
      // A timeout posts the generic leave error and forces a new connection test before giving
      // false.
      val errorMsg = ApplicationSingleton
        .instance
        .resources
        .getString(R.string.MultiUserChatControllerErrorFailedLeaveGroup)
      EventBus.getDefault().post(XMPPErrorEvent(errorMsg))

      ConnectionManager.getInstance().testConnection(true)
      this.callback(false)
    } catch (e: SmackException.NotConnectedException) {
      // A lost connection posts XMPPNotConnected instead of XMPPErrorEvent and also retests the
      // connection.
      val errorMsg = ApplicationSingleton
        .instance
        .resources
        .getString(R.string.MultiUserChatControllerNoConnection)
      EventBus.getDefault().post(XMPPNotConnected(errorMsg))

      ConnectionManager.getInstance().testConnection(true)
      this.callback(false)
    } catch (e: XMPPException.XMPPErrorException) {
      // A server error reply means the connection answered, so only the leave error is posted,
      // with no connection test.
      val errorMsg = ApplicationSingleton
        .instance
        .resources
        .getString(R.string.MultiUserChatControllerErrorFailedLeaveGroup)
      EventBus.getDefault().post(XMPPErrorEvent(errorMsg))

      this.callback(false)
    } catch (e: InterruptedException) {
      // An interruption only prints the stack trace and posts no event.
      e.printStackTrace()
      this.callback(false)
    }
  }
}
