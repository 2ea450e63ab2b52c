/*
 * Presents the device's roster contacts as a selectable list, lets the user filter and toggle
 * them, and starts a group chat with the selected ones. start() fills contacts from
 * XmppRosterManager, setSettingsListener flips selections, showSettingsTitle pushes filtered
 * views, and showSettingsError builds the member list and calls GroupChatManager.createGroup. The
 * creating flag blocks a second creation while one is running. It is cleared on each early exit
 * and again when the room callback arrives.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.text.TextUtils
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatSettingsPresenter
import com.rallavik.messenger.chatview.ChatSettingsView
import com.rallavik.messenger.chatview.SelectableContact
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.xmpp.XmppRosterManager
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.rallavik.messenger.xmpp.xep0045.MucRoomCallback
import java.lang.ref.WeakReference

class GroupCreationPresenter constructor(mView: WeakReference<ChatSettingsPresenter>) : ChatSettingsView, MucRoomCallback {

	//region Fields
	private val viewRef: WeakReference<ChatSettingsPresenter> = mView
	val contacts = ArrayList<SelectableContact>()
	/**
	 * True from the first showSettingsError call until an early exit or a room callback clears it;
	 * repeated calls in between are ignored.
	 */
	private var creating = false
	//endregion

	init {
		// Hands this presenter to the view as soon as it is built, skipped if the view is already
		// gone.
		viewRef.get()?.onResult(this)
	}

	//region ChatSettingsView

	override fun showSettingsError(groupName: String) {
		if (!creating) {
			creating = true
			viewRef.get()?.onSettingsShown()

			// An empty or null group name resets the screen and frees the flag without contacting
			// the server.
			if (TextUtils.isEmpty(groupName)) {
				creating = false
				viewRef.get()?.onSettingsReset()

			} else {
				val jidList = ArrayList<ContactModel>()
				val selectedContacts = contacts.filter { it.selected }
				selectedContacts.mapTo(jidList) { it.contact }

				// If nothing is selected, no group is created and the flag is freed at once.
				if (jidList.size > 0) {
					// creating stays true here and is only cleared by onRoomChanged or onRoomLeft.
					GroupChatManager.getInstance().createGroup(groupName, jidList, this)
				} else {
					creating = false
					viewRef.get()?.onSettingsSave()
				}
			}
		}
	}
	//endregion

	override fun closeSettings() {
		viewRef.get()?.onSettingsLoad()
		viewRef.get()?.showSettingsItems(contacts)
	}

	override fun start() {
		val account = SessionManager.getInstance().account
		if (account != null) {
			// Every roster load clears the list first, so reloading drops earlier selections and
			// all contacts start unselected.
			XmppRosterManager.getInstance().getContacts {
				contacts.clear()
				if (it.size > 0) {
					val simpleContacts = it.map { SelectableContact(it, false) }
					contacts.addAll(simpleContacts)
					viewRef.get()?.showSettingsItems(contacts)
				} else {
					viewRef.get()?.onSettingsDone()
				}
			}
		}
	}

	override fun onRoomChanged(rallavikChat: RallavikChat) {
		viewRef.get()?.bindSettingsChat(rallavikChat)
		creating = false
	}

	override fun onRoomLeft() {
		viewRef.get()?.onSettingsHidden()
		creating = false
	}

	override fun setSettingsListener(contact: SelectableContact) {
		// Matches on bare JID text, so toggling works even when the passed object is a filtered
		// copy. An unknown contact is ignored.
		val simpleContact = contacts.firstOrNull { it.contact.jid.bareJidString == contact.contact.jid.bareJidString }
		if (simpleContact != null) {
			simpleContact.selected = !simpleContact.selected
		}
	}

	override fun showSettingsTitle(query: String) {
		// Lowercases, then trims characters up to space. For example "  Ann " becomes "ann", which
		// matches a display name "Joanna".
		val groupName = query.lowercase().trim { it <= ' ' }
		if (groupName.isNotEmpty()) {
			val searchResults = contacts.filter {
				val contactDisplayName = it.contact.displayName.lowercase()
				contactDisplayName.contains(groupName)
			}

			if (searchResults.isEmpty()) {
				viewRef.get()?.onSettingsRefresh()
			} else {
				viewRef.get()?.onSettingsLoad()
				// The view gets a new list of the same SelectableContact objects, so toggles made
				// on it still change contacts.
				viewRef.get()?.showSettingsItems(ArrayList(searchResults))
			}
		} else {
			viewRef.get()?.onSettingsLoad()
			viewRef.get()?.showSettingsItems(contacts)
		}
	}

}
