package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.network.api.ApiManager
import f.i.a.i_2

/**
 * Only logs, so the status update's outcome never affects the leave flow.
 */
class LeaveStatusCallback internal constructor() : ApiManager.GenericCallback {
  override fun onSuccess() {
    i_2.a("updateUserMucStatus: leave")
  }

  override fun onFailed() {
    i_2.a("updateUserMucStatus: failed")
  }
}
