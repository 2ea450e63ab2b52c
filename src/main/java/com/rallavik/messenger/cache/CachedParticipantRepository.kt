/*
 * Keeps participants in memory per dialog id, each keyed by JID, in front of an OccupantStore that
 * does the persistence. Reads try the map first and fall back to the store, whose callback result
 * then fills the map. Writes go straight to the store. markChanged and clearAll set the dirty
 * flag, and updateRole and removeDialog drop a dialog's map, so that later reads reload from the
 * store. One shared instance is created from ChatDatabase's OccupantStore.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.database.OccupantStore
import com.rallavik.messenger.xmpp.JidRallavik
import com.orhanobut.logger.Logger

import java.util.ArrayList

class CachedParticipantRepository private constructor(private val store: OccupantStore) : ParticipantRepository {

    // cache by dialog id
    private var participantsByDialog: MutableMap<String, MutableMap<JidRallavik, Participant>> = mutableMapOf()

    /**
     * Set by markChanged and clearAll. While it is true, getParticipants bypasses the cached maps,
     * but getParticipant still uses them.
     */
    private var dirty: Boolean = false

    companion object Factory {
        private val instance = CachedParticipantRepository(ChatDatabase.getOccupantStore())

        fun getInstance() = instance
    }

    /**
     * A cache hit needs both a map for the dialog and a clean flag. Otherwise the store is asked,
     * and the callback is handed the store's list unchanged.
     */
    override fun getParticipants(dialogId: String, function: (ArrayList<Participant>) -> Unit) {
        // use the cache unless something has changed
        getJidMap(dialogId)?.let { participants ->
            if (!dirty) {
                function(ArrayList(participants.values))
                return
            }
        }
        // An empty result from the store leaves any existing map for the dialog in place, yet the
        // callback still receives the empty list.
        store.getParticipants(dialogId) { participants ->
            if (participants.isNotEmpty()) {
                // The fresh map replaces any earlier one for the dialog. A participant whose JID
                // appears twice keeps only the last entry.
                participantsByDialog[dialogId] = mutableMapOf<JidRallavik, Participant>().apply {
                    participants.forEach {
                        put(it.jid, it)
                    }
                }
            }
            function(participants)
        }
    }

    override fun markChanged(participant: Participant) {
        dirty = true
        store.markChanged(participant)
    }

    private fun getJidMap(dialogId: String): MutableMap<JidRallavik, Participant>? {
        if (participantsByDialog.isEmpty())
            return null
        return participantsByDialog[dialogId]
    }

    fun removeDialog(dialogId: String) {
        store.deleteDialogParticipants(dialogId)
        participantsByDialog.remove(dialogId)
    }

    override fun clearAll() {
        dirty = true
    }

    /**
     * A participant found in the dialog's map is returned without checking dirty. A missing dialog
     * or JID falls through to the store with the same callback.
     */
    override fun getParticipant(id: String, jid: JidRallavik, function: (Participant?) -> Unit) {
        getJidMap(id)?.let { participants ->
            Logger.d(" cached Participant")
            participants[jid]?.run {
                function(this)
                return
            }
        }

        store.getParticipant(id, jid, function)
    }

    override fun loadParticipants(rallavikChat: RallavikChat, participantJid: JidRallavik) {
        store.loadParticipants(rallavikChat, participantJid)
    }

    override fun onParticipantLoaded(participant: Participant) {

        store.onParticipantLoaded(participant)
    }

    override fun updateRole(participant: Participant) {
        store.updateRole(participant)
        // Dropping the dialog's map means the next read for that dialog goes to the store and
        // picks up the new role.
        participantsByDialog.remove(participant.dialogId)
    }

    override fun removeParticipant(id: String, jid: JidRallavik) {
        store.removeParticipant(id, jid)
    }
}
