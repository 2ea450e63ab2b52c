/*
 * Declares the participant lookup and update contract keyed by dialog id and JID. Lookups deliver
 * their results through callbacks rather than return values.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.xmpp.JidRallavik

import java.util.ArrayList

interface ParticipantRepository {

    interface ParticipantCallback {

        fun onProgress(progress: Int)

        fun onUpdate()
    }

    /**
     * In CachedParticipantRepository this only marks the cache stale and leaves stored data
     * untouched.
     */
    fun clearAll()

    fun onParticipantLoaded(participant: Participant)

    fun loadParticipants(rallavikChat: RallavikChat, participantJid: JidRallavik)

    fun removeParticipant(id: String, jid: JidRallavik)

    fun getParticipant(id: String, jid: JidRallavik, function: (Participant?) -> Unit)

    fun getParticipants(dialogId: String, function: (ArrayList<Participant>) -> Unit)

    fun markChanged(participant: Participant)

    fun updateRole(participant: Participant)

}
