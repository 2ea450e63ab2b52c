/*
 * Carries WebRTC call signaling as JSON text over XMPP messages. Incoming text goes through
 * onMessageReceived, which drops anything stamped more than 30 seconds ago, resolves the sender's
 * chat and hands offers, answers, candidates, bye and busy to VoiceCallManager. The send methods
 * build JSON payloads and route them through sendStanza to whichever chat CallState currently
 * holds, so CallState must hold a chat before anything goes out.
 */
package com.rallavik.messenger.voip.webrtc

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender
import com.orhanobut.logger.Logger
import org.jxmpp.jid.EntityBareJid
import java.util.Date
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class CallSignaling {
    companion object {
        val instance: CallSignaling = CallSignaling()
    }
    private var retryPending = false

    /**
     * Branches are tried top to bottom on plain substring matches, so the first keyword found
     * wins: a message containing both "offer" and "candidate" is treated as an offer. Offers are
     * tested before the active-peer check and accepted from any chat; every other type is ignored
     * unless the sender is the peer of the call in CallState.
     */
    fun onMessageReceived(delay: ExtensionElement?, from: EntityBareJid, msg: String) {
        val information = delay as DelayInformation?
        val date = (if (information != null) information?.stamp?.time else ChatUtils.getCurrentTimeMillis()) as Long
        val d1 = Date()
        d1.time = ChatUtils.getCurrentTimeMillis()
        val d2 = Date()
        d2.time = date

        // This difference is in milliseconds, matching the 30000 bound below.
        val secsDelay = (d1.time - d2.time)
        val attachment = Attachment.convertToExtrasVoiceCall(msg)

        if (secsDelay < 30000) {
            val j = JidRallavik(from.asEntityBareJid())
            var or = ChatManager2.instance.getChat(j)
            // An unknown sender gets a new chat under the signed-in account; with no account JID
            // the chat stays null and the message is skipped.
            if (or == null) {
                val accountJid = SessionManager.SessionHolder.session.account?.jid
                if (accountJid != null) {
                    or = ChatManager2.instance.createChat(accountJid, j)
                }
            }
            if (or != null) {
                when {
                    msg.contains("offer") -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │initializeCall status call ${ApplicationSingleton.sessionVersion}")
                        // Any other sessionVersion refuses the offer by replying busy directly to
                        // the sender's JID, so the reply does not depend on which chat CallState
                        // holds.
                        if(ApplicationSingleton.sessionVersion == 1) {
                            Logger.i("\uD83D\uDCDE VoiceCall  │init Start Call ")
                            VoiceCallManager.instance.showIncomingCall(or, attachment.sdpOffer)
                        } else {
                            val payload =  JSONObject().put("type", "busy")
                            MessageSender.instance.sendStanza(payload.toString(), or.remoteJid.entityBareJid)
                        }
                        // A new offer restarts ICE failure counting.
                        retryPending = false
                    }
                    !isActivePeer(or.remoteJid.entityBareJid) -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │Signaling from a JID outside the current call ignored: ${attachment.type}")
                    }
                    msg.contains("answer") -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │onAnswerReceived ")
                        VoiceCallManager.instance.applyPendingCandidates(attachment)
                    }
                    msg.contains("bye") -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │onByeReceived ")
                        VoiceCallManager.instance.closeConnection()
                    }
                    msg.contains("busy") -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │onBusyReceived ")
                        VoiceCallManager.instance.endCall()
                    }
                    msg.contains("candidate") -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │onIceCandidatesReceived ")
                        VoiceCallManager.instance.addIceCandidate(attachment)
                    }
                    else -> {
                        Logger.i("\uD83D\uDCDE VoiceCall  │Chat Subtype Signaling Invalid: ${attachment.type}")
                    }
                }
            }

        } else {
            Logger.i("\uD83D\uDCDE VoiceCall  │Delay is greater than 30 Seconds: " + secsDelay + " - " + attachment.type)
        }
    }

    fun sendOffer(sdp: SessionDescription) {
        val json = JSONObject()
        try {
            json.put("type", "offer")
            json.put("sdp", sdp.description)
            sendStanza(json.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The media id goes out as "id" and the m-line index as "index", next to the candidate line.
     */
    fun sendIceCandidate(candidate: IceCandidate) {
        val json = JSONObject()
        try {
            json.put("id", candidate.sdpMid)
            json.put("candidate", candidate.sdp)
            json.put("type", "candidate")
            json.put("index", candidate.sdpMLineIndex)
            sendStanza(json.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun sendAnswer(sdp: SessionDescription) {
        val json = JSONObject()
        try {
            json.put("type", "answer")
            json.put("sdp", sdp.description)
            sendStanza(json.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Non-FAILED states leave retryPending untouched, so FAILED, CONNECTED, FAILED still reaches
     * onIceFailed on the second FAILED; only a report or an incoming offer clears it.
     */
    fun onIceConnectionStateChanged(state: PeerConnection.IceConnectionState) {
        Logger.i("\uD83D\uDCDE VoiceCall  │emitOnIceConnectionChange $state")
        // Only the second FAILED state in a row is reported to the call screen
        if (state == PeerConnection.IceConnectionState.FAILED) {
            if (retryPending) {
                retryPending = false
                // With no screen registered in CallState the failure is consumed without notice.
                CallState.instance.signalingEvents?.onIceFailed()
            } else {
                retryPending = true
            }
        }
    }

    fun sendBye() {
        val payload = JSONObject().put("type", "bye").toString()
        sendStanza(payload)
    }


    /**
     * JIDs are compared by string form; with no current chat nothing counts as the active peer.
     */
    private fun isActivePeer(sender: EntityBareJid?): Boolean {
        val peer: EntityBareJid = CallState.instance.chat?.remoteJid?.entityBareJid ?: return false
        return sender != null && peer.toString() == sender.toString()
    }

    /**
     * With no chat in CallState the payload is dropped without error, so anything sent before
     * startOutgoingCall or startIncomingCall goes nowhere.
     */
    private fun sendStanza(payload: String) {
        Logger.i("\uD83D\uDCDE VoiceCall  │sendStanza Signaling" + CallState.instance.chat?.remoteJid?.entityBareJid)
        val to: EntityBareJid? = CallState.instance.chat?.remoteJid?.entityBareJid
        if (to != null) {
            Logger.i("\uD83D\uDCDE VoiceCall  │sendStanza Signaling" + payload)
            MessageSender.instance.sendStanza(payload, to)
        }
    }
}
