/*
 * Participant lookup callback that, when a stored participant is found, asks the group chat
 * manager to make the given affiliate the room's owner.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.chat.model.Participant
import org.jivesoftware.smackx.muc.Affiliate

internal class AssignOwnerAction(
  private val affiliate: Affiliate,
  private val leaveAction: LeaveRoomAction
) : (Participant?) -> Unit {
  override fun invoke(participant: Participant?) {
    if (participant != null) {
      leaveAction.outer.handleOwnerChange(
        leaveAction.muc, affiliate.jid.asEntityBareJidIfPossible(), participant
      )
    }
  }
}
