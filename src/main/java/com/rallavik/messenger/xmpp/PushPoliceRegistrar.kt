/*
 * Runnable that logs the jid and passes it to ApiManager.sendPushToPolice when run.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.network.api.ApiManager
import com.orhanobut.logger.Logger

internal class PushPoliceRegistrar(private val jid: String) : Runnable {

    override fun run() {
        Logger.d("adding jid to push police service : " + jid)
        ApiManager.getInstance().sendPushToPolice(jid)
    }
}
