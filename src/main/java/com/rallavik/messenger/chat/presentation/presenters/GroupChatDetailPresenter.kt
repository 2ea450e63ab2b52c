/*
 * Drives a group chat's detail screen: it loads the chat, builds its options model, loads the
 * member list and the user's own role, and passes every result to the view held in
 * mChatDetailView. The view calls back through the ParticipantView methods, and start() must run
 * first, because most actions return early while currentChat is null. Tapping a member builds a
 * list of labels and a parallel actionTypes list, and setParticipantRole maps the chosen index
 * back through actionTypes. Kicks, avatar changes and leaving the room go through GroupChatManager
 * and then reload the member list or notify the view.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.content.Context
import android.os.Environment
import android.widget.Toast

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.call.notification.CallCountHelper
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.cache.CachedParticipantRepository as ParticipantCache
import com.rallavik.messenger.cache.ParticipantRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatOptionsViewModel
import com.rallavik.messenger.chatview.ParticipantPresenter
import com.rallavik.messenger.chatview.ParticipantView
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.requests.RequestUserMucStatus
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender as MessageManager
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.rallavik.messenger.xmpp.xep0045.MucJoinCallback

import java.io.File

import com.orhanobut.logger.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jivesoftware.smackx.muc.MultiUserChat

/**
 * Presenter bound to one room, identified by jid; the view is registered in init and receives all
 * results.
 */
class GroupChatDetailPresenter(private val jid: JidRallavik,
                               private val mChatDetailView: ParticipantPresenter,
                               private val mDialogsRepository: ChatManager2,
                               private val mMessagesRepository: ChatRepository,
                               private val mContactsRepository: ContactCacheImpl) : ParticipantView {
    /**
     * Set only by loadChat; it stays null when the chat is not in the repository, and most actions
     * return early until it is set.
     */
    private var currentChat: RallavikChat? = null
    /**
     * Options model built in loadChat; refreshParticipants checks its isDisabled flag.
     */
    private var chatInfo: ChatOptionsViewModel? = null
    /**
     * Room handle looked up once in init; showParticipantProgress leaves the room only when this
     * is non-null.
     */
    private var mucChat: MultiUserChat? = null

    /**
     * True while loadParticipants waits for the repository; showParticipant ignores taps in the
     * meantime. It is cleared only when a non-empty list arrives.
     */
    private var loadingMembers: Boolean = false
    /**
     * Makes the first reloadChat clear the repository even when clearAll is false.
     */
    private var firstLoad: Boolean = true
    /**
     * Parallel to the labels shown in the menu: entry i holds the code for label i (0 private
     * chat, 1 profile, 2 remove, 3 the make-admin label).
     */
    private val actionTypes = ArrayList<Int>()
    /**
     * Set when a menu is shown; cleared after a choice or when removal is declined.
     */
    private var selectedParticipant: Participant? = null
    /**
     * Own role code from loadParticipantRole. Roles 1 and 2 can remove members, only role 1 gets
     * the make-admin option, and 0 (not yet loaded) gets neither.
     */
    private var myRole: Int = 0
    /**
     * Attempts left for leaving the room; showParticipantProgress lowers it on each call and
     * resets it to 5 after giving up.
     */
    private var retryCount = 5

    init {

        // Registers this presenter with the view before any other call.
        mChatDetailView.onResult(this)

        mucChat = GroupChatManager.getInstance().getMultiUserChat(jid.entityBareJid)
        Logger.i("" + mucChat)

    }

    override fun refreshParticipants() {
        val info = chatInfo
        // Notifies the view only when the options model exists and the chat is not disabled.
        if (info != null && !info.isDisabled) mChatDetailView.onParticipantBack()
    }

    override fun hideParticipantEmpty() {
        val chat = currentChat ?: return
        // The chat record is saved and updated before the room is left by its bare JID string.
        mDialogsRepository.saveChat(chat)
        mDialogsRepository.updateChat(chat)
        GroupChatManager.getInstance().leaveRoomByJid(chat.remoteJid.bareJidString)
        mChatDetailView.onParticipantsHidden()
    }

    /**
     * Builds the action menu for a tapped member. Example: with myRole 2, a member with role 3 who
     * is in contacts gets labels [message, view profile, remove] and actionTypes [0, 1, 2]. With
     * myRole 1, a member with role 3 who is not in contacts gets [remove, make admin] and [2, 3].
     */
    override fun showParticipant(participant: Participant) {
        if (loadingMembers) return
        actionTypes.clear()
        val contact = mContactsRepository.getContact(participant.jid.bareJidString)
        val name = contact?.displayName ?: participant.getDisplayName()
        val actions = ArrayList<String>()
        // The options depend on the current account, which is loaded asynchronously
        SessionManager.getInstance().subscribe loadAccount@{ account ->
            if (account == null) return@loadAccount
            // No menu is built for the user's own entry.
            if (participant.jid.bareJidString == account.jid.bareJidString) return@loadAccount
            // Private chat and profile options are offered only for members found in contacts.
            if (contact != null) {
                val message = String.format(
                        ApplicationSingleton.instance.getString(R.string.GroupChatDetailPresenterActionMessage),
                        name)
                val viewProfile = String.format(
                        ApplicationSingleton.instance.getString(R.string.GroupChatDetailPresenterActionViewProfile),
                        name)
                actionTypes.add(0) //Private Chat
                actionTypes.add(1) //View profile
                actions.add(message)
                actions.add(viewProfile)
            }

            // Role 2 may remove anyone whose role is not 1; role 1 may remove anyone.
            if (myRole == 2 && participant.role != 1) {
                val removeAdmin = String.format(
                        ApplicationSingleton.instance.getString(R.string.GroupChatDetailPresenterActionRemoveOccupant),
                        name)
                actions.add(removeAdmin)
                actionTypes.add(2) //Remove user
            } else if (myRole == 1) {
                val removeAdmin = String.format(
                        ApplicationSingleton.instance.getString(R.string.GroupChatDetailPresenterActionRemoveOccupant),
                        name)
                actions.add(removeAdmin)
                actionTypes.add(2) //Remove user
            }

            if (participant.role == 3 && myRole == 1) {
                val mAdmin = String.format(
                        ApplicationSingleton.instance.getString(R.string.GroupChatDetailPresenterActionMakeAdmin),
                        name)
                actions.add(mAdmin)
                actionTypes.add(3) //Make admin
            }

            // With no options, no menu is shown and selectedParticipant keeps its previous value.
            if (actions.size > 0) {
                selectedParticipant = participant
                mChatDetailView.updateParticipantRoles(participant, actions)
            }
        }
    }

    /**
     * Stores the picked image as the chat's icon, named by chat id in the app-private pictures
     * directory, and announces the change with a text message.
     */
    override fun showAvatar(file: File, showRemove: Boolean) {
        val chat = currentChat ?: return
        val fileName = chat.id
        val dirFile = ApplicationSingleton.instance.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
        val imageFile = File(dirFile, fileName)
        // Copying is the fallback when the rename fails; overwrite replaces any earlier icon.
        if (!file.renameTo(imageFile)) file.copyTo(imageFile, overwrite = true)
        GroupChatManager.getInstance().changeRoomAvatar(chat, imageFile)
        file.delete()
        // showRemove selects whether the announcement says the icon was removed or changed.
        if (showRemove) {
            val msg = ApplicationSingleton.instance.getString(R.string.remove_icon_group)
            MessageManager.getInstance().sendMessage(chat, msg)
        } else {
            val msg = ApplicationSingleton.instance.getString(R.string.change_icon_group)
            MessageManager.getInstance().sendMessage(chat, msg)
        }
        mChatDetailView.onAvatarPicked(imageFile)
    }

    /**
     * role is the index of the chosen label, not a role code. Example: actionTypes [2, 3] and role
     * 1 give option 3, which calls removeParticipant2.
     */
    override fun setParticipantRole(role: Int) {
        val participant = selectedParticipant
        if (participant != null) {
            val option = actionTypes[role]
            when (option) {
                0 -> {
                    openPrivateChat(participant)
                }
                1 -> {
                    showParticipantProfile(participant)
                }

                // Removal asks the view to confirm through onParticipantSelected; the confirmed
                // kick arrives in removeParticipant.
                2 -> if (ChatUtils.isNetworkConnected()) {
                    mChatDetailView.onParticipantSelected(participant)
                } else {
                    // While offline, options 2 and 3 fall back to showParticipantEmpty instead of
                    // acting.
                    showParticipantEmpty()
                }
                3 -> if (ChatUtils.isNetworkConnected()) {
                    removeParticipant2(participant)
                } else {
                    showParticipantEmpty()
                }
            }
            // The selection is cleared whatever the option was.
            selectedParticipant = null
        }

    }

    override fun showParticipantEmpty() {
        mChatDetailView.onParticipantsLoad()
    }

    fun onResume() {}

    // Removal declined (No or cancel): nothing is kicked and the selection is dropped.
    override fun showParticipantSearch() {
        selectedParticipant = null
    }


    /**
     * Reuses an existing one-to-one chat or creates one between the user's account and the member;
     * with no account, nothing happens.
     */
    fun openPrivateChat(participant: Participant) {
        val chat = mDialogsRepository.getChat(participant.jid)
        if (chat != null) {
            mChatDetailView.bindParticipantChat(chat)
        } else {
            SessionManager.getInstance().account?.jid?.let { ownJid ->
                mChatDetailView.bindParticipantChat(mDialogsRepository.createChat(ownJid, participant.jid))
            }
        }
    }

    fun showParticipantProfile(participant: Participant) {
        // The view-profile option is handed to the view through onParticipantRemoved.
        mChatDetailView.onParticipantRemoved(participant)
    }

    override fun showParticipantMenu() {
        if (currentChat == null) return
        mChatDetailView.onParticipantStatus(currentChat!!.id, jid)
    }

    override fun start() {
        loadChat()
    }

    override fun showParticipantInvite() {
        if (currentChat == null) return
        // A cached session state of at least 3 opens the filter for the chat; any lower state
        // shows the retry prompt.
        if (SessionManager.getInstance().cachedState >= 3)
            mChatDetailView.onParticipantFilter(currentChat!!.id)
        else
            mChatDetailView.onParticipantsRetry()
    }

    override fun hideParticipantInvite() {
        mChatDetailView.onParticipantsEmpty()
    }

    override fun finishParticipants() {
        mChatDetailView.onParticipantDismiss()
    }

    /**
     * Leaves the room on the IO dispatcher and hides the invite control while the attempt runs.
     */
    override fun showParticipantProgress() {
        mChatDetailView.setParticipantInviteVisible(false)
        if (ChatUtils.isNetworkConnected()) {

            val chat = currentChat
            if (chat != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    val mc = mucChat
                    if (mc != null) {
                        GroupChatManager.getInstance().leaveRoom(chat, mc) { aBoolean ->
                            if (aBoolean) {
                                mDialogsRepository.getParticipant(chat.id, chat.localJid) { participant ->
                                    if (participant != null) {
                                        participant.role = 3
                                        ParticipantCache.getInstance().markChanged(participant)
                                        mChatDetailView.setParticipantsLoading(false)
                                    }
                                }
                                GlobalScope.launch(Dispatchers.Main) {
                                    mChatDetailView.onParticipantClear()
                                }
                            } else {
                                // A failed leave retries after 2 seconds on the main thread. Once
                                // a failure sees the counter below zero, the invite control comes
                                // back and the counter resets to 5.
                                if (retryCount >= 0) {
                                    // Retry after a short delay
                                    GlobalScope.launch {
                                        Logger.i("Intento " + retryCount)
                                        delay(2000)
                                        withContext(Dispatchers.Main) { showParticipantProgress() }
                                    }
                                } else {
                                    Logger.i("Error al salir " + retryCount)
                                    mChatDetailView.setParticipantInviteVisible(true)
                                    retryCount = 5
                                }

                            }
                        }
                    }
                }
            }
            // Lowered once per call, including the first attempt.
            retryCount--

        } else {
            // Offline attempts only show a toast and do not retry.
            val noInternet = ApplicationSingleton.instance.getString(R.string.DialogsFragmentNoConnectionModeInternet)
            Toast.makeText(ApplicationSingleton.instance, noInternet, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showParticipantError() {
        mChatDetailView.onParticipantRefreshDone()
    }

    override fun hideParticipantSearch() {
        mChatDetailView.onParticipantsRefresh()
    }

    override fun showParticipantList() {
        mChatDetailView.onParticipantSearch(jid.bareJidString)
    }

    override fun hideParticipantList() {
        if (currentChat == null) return
        mChatDetailView.onParticipantFilter(currentChat!!.id)
    }

    override fun showParticipantCount(count: Int) {
        // Stores the call count for this room.
        CallCountHelper.setCount(count, jid)
    }

    override fun hideParticipantMenu() {
        // A count of 1 or 2 passes through to the view unchanged; any other count is sent as 0.
        CallCountHelper.fetchCount(jid) { count ->
            val type = when (count) {
                1 -> 1
                2 -> 2
                else -> 0
            }
            mChatDetailView.onParticipantCount(type)
        }
    }

    /**
     * Uses the same count-to-type mapping as hideParticipantMenu, with 1 as the starting value.
     */
    private fun getChatType(): Int {
        var chatType = 1
        CallCountHelper.fetchCount(jid) { type ->
            chatType = when (type) {
                1 -> 1
                2 -> 2
                else -> 0
            }
        }
        return chatType
    }


    /**
     * Counts stored image and video messages that are multimedia, have no self-destruct time
     * (selfDestruction <= 0) and have status bit 0x20 set. Example: status 0x21 passes and 0x01
     * does not.
     */
    private fun countMediaMessages(chat: RallavikChat): Int {

        val mediaMsg = ArrayList<ChatMessage>()
        val messages = mMessagesRepository.getImageAndVideoMessages(chat.id)
        val size = messages.size
        for (index in 0 until size) {
            val message = messages[index]
            val msgStatus = (message.status and 0x20) == 0x20
            if (message.isMultimediaMessage() && message.selfDestruction <= 0 && msgStatus) {
                mediaMsg.add(message)
            }
        }
        return mediaMsg.size
    }

    /**
     * Reached through option 3: calls makeAdmin for the member, then reloads the list with a full
     * clear.
     */
    fun removeParticipant2(participant: Participant) {
        if (currentChat != null) {
            val chat = currentChat!!
            GroupChatManager.getInstance().makeAdmin(chat, participant)
            reloadChat(chat, true)
        }
    }

    private fun loadChatIcon(chat: RallavikChat) {
        // The icon is loaded asynchronously and shown only if its file exists.
        ChatUtils.createPictureFileAsync(chat.id) { imageFile -> if (imageFile.exists()) mChatDetailView.onAvatarPicked(imageFile) }
    }

    /**
     * Kicks a member after confirmation. The contact lookup supplies the name used in the kick
     * action message; when it fails, the member's own display name is used. Both paths store that
     * message, make it the chat's last message, reload the list and notify the view.
     */
    override fun removeParticipant(participant: Participant) {

        mContactsRepository.loadContact(participant.jid.bareJidString, object : ContactCache.ContactCallback {
            override fun onContactLoaded(contact: ContactModel) {
                GroupChatManager.getInstance().kickParticipant(jid, participant, object : MucJoinCallback {
                    override fun onJoinComplete() {
                        // If no chat was loaded, the kick still happens but nothing is recorded
                        // locally.
                        if (currentChat == null) return
                        val chat = currentChat!!
                        // Only the contact path reports the member's new room status to the API,
                        // with the flag set to false; the result is only logged.
                        val request = RequestUserMucStatus(false, participant.jid.bareJidString, chat.id)
                        ApiManager.getInstance().updateUserMucStatus(request, object : ApiManager.GenericCallback {
                            override fun onFailed() {
                                Logger.d("updateUserMucStatus: failed")
                            }

                            override fun onSuccess() {
                                Logger.d("updateUserMucStatus: kicked")
                            }
                        })

                        val msgKick = ChatMessage.createActionUserKickedOccupant(chat, contact.displayName)
                        // The kick action message is stored before it is set as the chat's last
                        // message.
                        mDialogsRepository.storeMessage(msgKick)
                        mDialogsRepository.updateLastMessage(chat, msgKick)
                        reloadChat(chat, true)
                        mChatDetailView.onParticipantsShown()
                    }
                })
            }

            override fun onDataNotAvailable() {
                GroupChatManager.getInstance().kickParticipant(jid, participant, object : MucJoinCallback {
                    override fun onJoinComplete() {
                        if (currentChat == null) return
                        val chat = currentChat!!
                        val msgKick = ChatMessage.createActionUserKickedOccupant(chat, participant.getDisplayName())
                        mDialogsRepository.storeMessage(msgKick)
                        mDialogsRepository.updateLastMessage(chat, msgKick)
                        reloadChat(chat, true)
                        mChatDetailView.onParticipantsShown()
                    }
                })
            }
        })
    }

    /**
     * Example: the first call with clearAll false still clears, because firstLoad is true; later
     * calls clear only when asked.
     */
    fun reloadChat(rallavikChat: RallavikChat, clearAll: Boolean) {
        loadParticipants(rallavikChat, clearAll || firstLoad, true)
        firstLoad = false
    }

    /**
     * reload shows the search progress; clear empties the repository before members are fetched.
     */
    private fun loadParticipants(chat: RallavikChat, clear: Boolean, reload: Boolean) {
        loadingMembers = true
        if (reload) mChatDetailView.setParticipantSearchVisible(true)
        if (clear) mDialogsRepository.clearAll()
        mDialogsRepository.getParticipants(chat.id) { participants: ArrayList<Participant> ->
            if (!participants.isEmpty()) {
                // Members are shown before the own role loads, so menu options follow the new role
                // only after onProgress runs.
                mChatDetailView.showParticipants(participants)
                mChatDetailView.setParticipantSearchVisible(false)
                val account = SessionManager.getInstance().account
                mDialogsRepository.loadParticipantRole(chat.id, account?.jid, object : ParticipantRepository.ParticipantCallback {
                    override fun onProgress(role: Int) {
                        myRole = role
                        // Admin-level controls are enabled only for roles 1 and 2.
                        mChatDetailView.setParticipantsLoading(myRole == 1 || myRole == 2)
                    }

                    override fun onUpdate() {}
                })
                loadingMembers = false
            }
        }
    }


    /**
     * Loads the chat and fills the screen; when the chat is missing, onParticipantInvite is called
     * and currentChat stays null.
     */
    private fun loadChat() {
        mChatDetailView.setParticipantSearchVisible(true)
        val chat = mDialogsRepository.getChat(jid) ?: run {
            mChatDetailView.onParticipantInvite()
            return
        }
        // currentChat is set before any load, because the kick, avatar and leave paths read it.
        currentChat = chat
        val chatType = getChatType()
        val numImages = countMediaMessages(chat)
        val info = ChatOptionsViewModel(chat.name, numImages, chatType, chat.selfDestruction, chat.chatType == 3)
        chatInfo = info
        mChatDetailView.setParticipantListener(info)
        reloadChat(chat, true)
        loadChatIcon(chat)
    }
}
