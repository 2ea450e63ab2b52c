/*
 * Renames the group chat whose jid is given at construction. start looks the chat up in
 * ChatManager2 and passes its name to the view. setChatTitle checks the network, the new name and
 * the loaded chat, then asks GroupChatManager to rename the chat. Only after the rename message is
 * sent does it build a notification, send it to every participant except the local user, store it,
 * rename the chat locally and make it the last message. loadChat must have found the chat first;
 * otherwise a rename only asks the view to refresh.
 */
package com.rallavik.messenger.chat.presentation.presenters

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatListPresenter
import com.rallavik.messenger.chatview.ChatTitleView
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager

internal class ChatTitlePresenter(
    private val mGroupJid: JidRallavik,
    private val dialogsRepository: ChatManager2,
    private val mucController: GroupChatManager,
    private val mView: ChatListPresenter
) : ChatTitleView {

    /**
     * Null until loadChat finds the chat; a failed lookup does not clear an earlier value.
     */
    private var chat: RallavikChat? = null

    init {
        // Registers this presenter with the view at construction time.
        mView.onResult(this)
    }

    override fun setChatTitle(newName: String) {
        // With no network it calls showNoConnection, with an empty name showNameRequired, and with no loaded chat
        // onRefresh. The same name returns without any call.
        if (!ChatUtils.helpers.isNetworkConnected()) {
            mView.showNoConnection()
        } else {
            if (newName.isEmpty()) {
                mView.showNameRequired()
            } else {
                if (chat != null) {
                    // A local val keeps the non-null chat available to the asynchronous callbacks
                    // below.
                    val chat: RallavikChat = chat as RallavikChat
                    if (chat.name == newName) {
                        return
                    } else {
                        // Everything after the remote rename happens in these callbacks, so a
                        // failed send changes nothing locally.
                        mucController.renameChat(chat, newName, object : OutGoingMessageCallback {
                            override fun onMessageSent() {
                            val changed = String.format(
                                ApplicationSingleton.instance.getString(R.string.ChangeGroupSubjectPresenterChangedTitle),
                                newName
                            )

                            val message = ChatMessage.createNotificationMessage(
                                UniqueIdGenerator.provider.nextId,
                                chat.id,
                                chat.remoteJid,
                                changed,
                                SyncedClock.getInstance().getCurrentTime().toString()
                            )

                            // Participants are loaded by chat id, and the notification is sent to
                            // each of them.
                            dialogsRepository.getParticipants(chat.id) { participants ->
                                if (!participants.isNullOrEmpty()) {
                                    for (participant in participants) {
                                        // Comparing bare jids skips the local user, so the sender
                                        // does not message itself.
                                        if (participant.jid.bareJidString != chat.localJid.bareJidString) {
                                            mucController.sendChatMessage(
                                                participant.jid,
                                                message
                                            )
                                        }
                                    }
                                }
                            }

                            // The notification is stored, the chat renamed locally, and the
                            // notification set as the chat's last message.
                            dialogsRepository.apply {
                                storeMessage(message)
                                renameChat(chat, newName)
                                updateLastMessage(chat, message)
                            }

                            mView.showSubjectChanged()
                            }

                            override fun onMessageFailed() {
                                // On failure the view is only asked to refresh; no message is
                                // stored and the name is unchanged.
                                mView.onRefresh()
                            }
                        })
                    }
                } else {
                    mView.onRefresh()
                }
            }
        }
    }

    override fun start() {
        loadChat(mGroupJid)
    }

    fun loadChat(groupJid: JidRallavik) {
        // A missing chat calls onRefresh instead of onChatSelected, and the view receives no name.
        val chat = dialogsRepository.getChat(groupJid)
        if (chat != null) {
            this.chat = chat
            mView.onChatSelected(chat.name)
        } else {
            mView.onRefresh()
        }
    }
}
