/*
 * Participant lookup callback used when leaving a room: it marks a found participant as changed in
 * the chat store and ignores null.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.chat.model.Participant

internal class RemoveParticipantAction(
  private val leaveAction: LeaveRoomAction
) : (Participant?) -> Unit {
  override fun invoke(participant: Participant?) {
    if (participant != null) {
      leaveAction.outer.chatStore.markChanged(participant)
    }
  }
}
