/*
 * Finishes leaving a room after the API call that deletes the account from it. On success it sends
 * a leave status update, removes the room bookmark, updates local room state and participants,
 * stores a "you left" message and gives true to the leave callback. On failure it posts an error
 * event and gives false.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.eventbus.XMPPErrorEvent
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.requests.RequestUserMucStatus
import com.rallavik.messenger.account.AccountInfo
import org.greenrobot.eventbus.EventBus

class DeleteRoomCallback internal constructor(
  private val account: AccountInfo,
  private val leaveAction: LeaveRoomAction
) : ApiManager.DeleteRoomCallback {
  override fun onSuccess() {
    // This status update only logs its result through LeaveStatusCallback, so the local cleanup
    // below runs whatever that update returns.
    ApiManager.getInstance().updateUserMucStatus(
      RequestUserMucStatus(
        false, account.jid
          .jidString, leaveAction.chat.id
      ), LeaveStatusCallback()
    )
    //remove bookmark
    leaveAction.outer.bookmarkManager?.removeBookmarkedConference(
      leaveAction.chat.remoteJid.entityBareJid
    )

    //update room status
    leaveAction.outer.leaveRoomState(leaveAction.chat)

    //remove from participants
    leaveAction.outer.chatStore.findParticipant(leaveAction.chat.id, account.jid) {
      if (it != null) {
        leaveAction.outer.chatStore.markChanged(it)
      }
    }

    //save left room message to store
    val message = ChatMessage.createActionYouLeft(leaveAction.chat)
    // The message is stored before it is set as the chat's last message, and the !! throws if no
    // message was created.
    leaveAction.outer.chatStore.storeMessage(message!!)
    leaveAction.outer.chatStore.updateLastMessage(leaveAction.chat, message)
    ChatManager2.instance().updateRoomStatus(leaveAction.chat, 3)
    leaveAction.callback(true)
  }

  override fun onFailed() {
    val errorMsg = ApplicationSingleton
      .instance
      .resources
      .getString(R.string.MultiUserChatControllerErrorFailedLeaveGroup)
    EventBus.getDefault().post(XMPPErrorEvent(errorMsg))

    leaveAction.callback(false)
  }
}
