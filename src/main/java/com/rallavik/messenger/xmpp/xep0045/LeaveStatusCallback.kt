/*
 * Logs the result of the room status update sent when a room is left; neither outcome changes any
 * state.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.network.api.ApiManager
import com.orhanobut.logger.Logger

class LeaveStatusCallback internal constructor() : ApiManager.GenericCallback {
  override fun onSuccess() {
    Logger.d("updateUserMucStatus: leave")
  }

  override fun onFailed() {
    Logger.d("updateUserMucStatus: failed")
  }
}
