/*
 * Manages a chat's self-destruct mode, one of None, timed self-destruct or read-and-go, and keeps
 * the view's label, toggle and colour in step with it. loadChatSettings must run first: it fetches
 * or creates the chat, maps its stored selfDestruction value to an option, and builds the option
 * list. selectOption, onTimerSelected and saveSelfDestruction then change the mode. They announce
 * it with a message through MessageSender and store the timer with ChatManager2.setChatPosition. A
 * newly created chat starts with timerChangePending set, which stops onTimerSelected from sending
 * until saveSelfDestruction clears it.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.content.Context
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.callbacks.DialogListener
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender

class SelfDestructPresenter constructor(private val context: Context,
										private val sessionManager: SessionManager,
										private val dialogsRepository: ChatManager2)
	: BasePresenter<DialogListener>() {

	//region Fields
	private val noneLabel = context.getString(R.string.SelfDestructionLockOptionNone)
	private val selfDestructLabel = context.getString(R.string.SelfDestructionLockOptionSelfdestruction)
	private val readAndGoLabel = context.getString(R.string.SelfDestructionLockOptionReadNGo)
	private var options = emptyArray<CharSequence>()
	private var selectedOption = 0
	/**
	 * Assigned only by loadChatSettings. If the chat is new and there is no account or account
	 * JID, it stays unset, and later calls that read it throw.
	 */
	private lateinit var rallavikChat: RallavikChat
	private var timerChangePending = false
	//endregion

	fun loadChatSettings(remoteJid: JidRallavik) {
		var chat = dialogsRepository.getChat(remoteJid)
		if (chat == null) {
			// Marks a freshly created chat so a timer pick is not announced until
			// saveSelfDestruction runs.
			timerChangePending = true
			val account = sessionManager.account
			if (account != null) {
				val accountJid = account.jid
				if (accountJid != null) {
					chat = dialogsRepository.createChat(accountJid, remoteJid)
					this.rallavikChat = chat
					selectedOption = 0
					view?.onNameChanged(noneLabel)
					view?.onToggled(false)
				}
			}
		} else {
			timerChangePending = false
			this.rallavikChat = chat
			val selfDestruction = rallavikChat.selfDestruction
			// -1 and 0 both show None, 1..604800 shows self-destruct coloured by the value, and
			// 604801 or 604802 show read-and-go. For example, 3600 gives option 1. Any other value
			// matches no branch and leaves selectedOption and the view as they were.
			when (selfDestruction) {
				-1 -> {
					selectedOption = 0
					view?.onNameChanged(noneLabel)
					view?.onToggled(false)
				}
				0 -> {
					selectedOption = 0
					view?.onNameChanged(noneLabel)
					view?.onToggled(false)
				}
				in 1..604800 -> {
					selectedOption = 1
					view?.onNameChanged(selfDestructLabel)
					view?.onToggled(true)
					view?.onColorChanged(rallavikChat.selfDestruction)
				}
				604801, 604802 -> {
					selectedOption = 2
					view?.onToggled(false)
					view?.onNameChanged(readAndGoLabel)
				}
			}
		}

		// Below state 3 the list holds only None, so showOptions offers a single entry and
		// selectOption can only take index 0.
		options = if (SessionManager.getInstance().cachedState >= 3) {
			arrayOf<CharSequence>(noneLabel, selfDestructLabel, readAndGoLabel)
		} else {
			arrayOf<CharSequence>(noneLabel)
		}
	}

	fun saveSelfDestruction(timer: Int) {
		timerChangePending = false

		val chatManager = ChatManager2.getInstance()
		// Stores the chosen timer without sending a message.
		chatManager.setChatPosition(rallavikChat, timer)

		view?.onColorChanged(timer)
	}

	fun showOptions() {
		view?.onItemSelected(options, selectedOption)
	}

	fun refreshOptions() {
		// With the full option set, the view gets the current timer. Otherwise it falls back to
		// the option picker.
		if (sessionManager.cachedState >= 3) {
			view?.onSizeChanged(rallavikChat.selfDestruction)
		} else {
			showOptions()
		}
	}

	fun selectOption(option: Int) {
		selectedOption = option
		// option must be a valid index into options as built by loadChatSettings.
		view?.onNameChanged(options[selectedOption].toString())
		// The toggle is switched off for every option, and only option 1 turns it back on.
		view?.onToggled(false)

		when (selectedOption) {
			0 -> {
				applySelfDestruction(-1, "")
				ChatManager2.getInstance().setChatPosition(rallavikChat, -1)
			}
			1 -> {
				view?.onToggled(true)
				view?.onColorChanged(rallavikChat.selfDestruction)
			}
			2 -> {
				applySelfDestruction(604801, "")
				ChatManager2.getInstance().setChatPosition(rallavikChat, 604801)
			}
		}
	}

	/**
	 * Looks the chat up by id and registers it if missing. If its stored value already equals
	 * value, it returns, so no duplicate notice is sent. The notice text depends on value: -1
	 * disables, 604801 is read-and-go, 604802 formats timer into the self-destruct text, and
	 * anything else sends "None".
	 */
	private fun applySelfDestruction(value: Int, timer: String) {
		val chatManager = ChatManager2.getInstance()
		var ch = chatManager.findChat(rallavikChat.id)
		if (ch == null) {
			ch = rallavikChat
			ChatManager2.getInstance().addChat(rallavikChat)
		}
		if (ch != null) {
			if (ch.selfDestruction == value) return

			val message = when (value) {
				-1 -> ApplicationSingleton.getContext().getString(R.string.disable_self_destruct)
				604801 -> ApplicationSingleton.getContext().getString(R.string.set_Read_Go)
				604802 -> java.lang.String.format(ApplicationSingleton.getContext().getString(R.string.set_SelfDestruction), timer)
				else -> "None"
			}

			if (value == 604801) rallavikChat.selfDestruction = 604801

			val senderManager = MessageSender.getInstance()
			senderManager.sendMessage(rallavikChat, message)
		}
	}

	fun onTimerSelected(timer: String) {
		val readAndGo = ApplicationSingleton.getContext().getString(R.string.SelfDestructionMessageLifetimeInfinite)
		// Choosing the infinite-lifetime entry sends nothing.
		if (timer == readAndGo) {
			return
		}

		// Skipped for a newly created chat until saveSelfDestruction has cleared the pending flag.
		if (!timerChangePending) {
			applySelfDestruction(604802, timer)
		}
	}
}
