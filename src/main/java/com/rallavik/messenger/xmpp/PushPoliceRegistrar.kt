package com.rallavik.messenger.xmpp

import com.rallavik.messenger.network.api.ApiManager
import f.i.a.i_2

/**
 * Each run makes one sendPushToPolice call for [jid].
 */
internal class PushPoliceRegistrar(private val jid: String) : Runnable {

    override fun run() {
        i_2.a("adding jid to push police service : " + jid)
        ApiManager.getInstance().sendPushToPolice(jid)
    }
}
