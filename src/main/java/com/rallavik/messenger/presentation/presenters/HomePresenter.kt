/*
 * Coordinates the home screen. User actions from ChatScreenView go to a contacts sub-presenter or
 * a dialogs sub-presenter, depending on currentTab. On entry it loads license, terms, profile and
 * active-call state. The attach methods must run before the methods that touch mDialogsView
 * directly, while sub-presenter calls are simply skipped when nothing is attached. Lifecycle
 * callbacks register the presenter with EventBus on start and unregister it on destroy. A start or
 * a ProfilePhotoUpdated event only sets pendingReload, and loadInitialState is what acts on it.
 */
package com.rallavik.messenger.presentation.presenters

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatDependencies
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.chat.presentation.presenters.DialogsPresenter
import com.rallavik.messenger.chatview.ChatPresenter2
import com.rallavik.messenger.contacts.ContactsPresenter
import com.rallavik.messenger.contacts.ContactsPresenterImpl
import com.rallavik.messenger.eventbus.ProfilePhotoUpdated
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.chat.view.ChatScreenView
import com.rallavik.messenger.utils.LicenseExpirationService
import com.rallavik.messenger.voip.webrtc.CallState
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.XmppRosterManager as RosterManager
import app.logging.core.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class HomePresenter : BasePresenter<ChatScreenView>(), LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
    }

    /**
     * Any value other than 0 or 1 makes search and resetFilter do nothing.
     */
    var currentTab = 1 // 0 - contacts, 1 - dialogs
    private var pendingReload = false
    /**
     * initialLoad and pendingReload are cleared together, and only inside the profile callback.
     * Until that callback runs, every loadInitialState subscribes again.
     */
    private var initialLoad = true
    private lateinit var mContactsView: ContactsPresenter
    private lateinit var mDialogsView: ChatPresenter2
    private var dialogsPresenter: DialogsPresenter? = null
    private var contactsPresenter: ContactsPresenterImpl? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // EventBus throws if the same subscriber registers twice, and ON_START repeats each time
        // the screen returns.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        pendingReload = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {

        EventBus.getDefault().unregister(this)
    }

    private fun markForReload() {
        pendingReload = true
    }

    private fun loadCurrentProfile() {
        if (initialLoad || pendingReload) {
            // Both flags are cleared inside this callback rather than before subscribing, so a
            // reload stays pending until a result arrives.
            SessionManager.getInstance().subscribe {
                showProfile(it)
                initialLoad = false
                pendingReload = false
            }
        }
    }

    private fun showProfile(account: AccountInfo?) {
        if (account != null) {
            view?.handleChatEvent(account)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateProfilePhoto(profilePhotoUpdated: ProfilePhotoUpdated) {
        // Runs on the main thread. The profile is not reloaded here but on the next
        // loadInitialState.
        markForReload()
    }

    fun resetFilter() {
        when (currentTab) {
            0 -> {
                contactsPresenter?.hideLoading()
            }
            1 -> dialogsPresenter?.loadDialogs(false)
        }
    }

    fun openChat(jid: String) {
        val chat = ChatDependencies.getInstance().getChat(JidRallavik(jid))
        if (chat != null) {
            view?.showChat(chat)
        }
    }

    fun refreshDialogs() {
        dialogsPresenter?.reload()
    }

    fun refreshContacts() {
        contactsPresenter?.onResume()
    }

    fun openProfile() {
        view?.showMenu()
    }

    fun openSearch() {
        view?.showKeyboard()
    }

    fun search(query: String) {
        when (currentTab) {
            // Tab 0 filters contacts by the query. Tab 1 passes the query to the dialogs
            // presenter's showMessageError.
            0 -> contactsPresenter?.filter(query)
            1 -> dialogsPresenter?.showMessageError(query)
        }
    }

    fun attachContactsView(view: ContactsPresenter) {
        Logger.debug("addContactsView")
        mContactsView = view
        // The sub-presenter is built only once, with the first view. Later calls replace
        // mContactsView but keep that presenter, and start runs on every call.
        if (contactsPresenter == null) {
            contactsPresenter = ContactsPresenterImpl(mContactsView)
        }
        contactsPresenter?.start()
    }

    fun attachDialogsView(view: ChatPresenter2) {
        mDialogsView = view
        // Uses the same once-only creation as the contacts side, and start repeats on each attach.
        if (dialogsPresenter == null) {
            dialogsPresenter = DialogsPresenter(mDialogsView)
        }
        dialogsPresenter?.start()
    }

    fun checkContactLimit() {
        // A cached state of 5 or more disables input. For example, 5 disables it and 4 refreshes
        // the messages.
        if (SessionManager.getInstance().cachedState >= 5) {
            view?.disableInput()
        } else {
            view?.refreshMessages()
        }
    }

    fun loadInitialState() {
        // License check runs in the background
        doAsync {
            LicenseExpirationService.checkLicense(false)
        }
        NotificationHelper.clearMessageNotification()
        // This runs on the calling thread while the license check above runs in the background.
        if (SessionManager.getInstance().isCachedFlagSet) {
            view?.hideLoading()
        }
        // If the terms are not agreed, the screen is blocked and the nickname check is skipped. A
        // nickname of only spaces counts as empty and enables input.
        if (!GeneralPreferences.isAgreedTerms()) {
            view?.showBlocked()
        } else {
            val name = SessionManager.getInstance().nickname
            if (name.trim().isEmpty()) {
                view?.enableInput()
            }
        }
        loadCurrentProfile()

        contactsPresenter?.hideLoading()
        val chatModel = ChatDependencies.getInstance().findChat(ApplicationSingleton.getCurrentChatId())
        if (chatModel != null) {
            // Status values 2, 3 and 4 pass true to updateChat and any other value passes false.
            // The outgoing flag comes from the call manager in both cases. Nothing happens when no
            // chat matches the current chat id.
            if (ApplicationSingleton.getCallStatus() == 2 || ApplicationSingleton.getCallStatus() == 3 || ApplicationSingleton.getCallStatus() == 4) {
                view?.updateChat(true, chatModel, CallState.CallManager.getInstance().isOutgoing)
            } else {
                view?.updateChat(false, chatModel, CallState.CallManager.getInstance().isOutgoing)
            }
        }
    }

    fun handleQrToken(token: String) {
        // A blank token such as "  " scrolls to the bottom instead of calling the API.
        if (token.trim().isEmpty()) {
            view?.scrollToBottom()
        } else {
            // A token "abc" is sent as "token:abc". Calling toString on a nullable value yields
            // the text "null" when the account or display name is missing.
            val input = "token:" + token
            ApiManager.getInstance().readQrCode(input, SessionManager.getInstance().account?.displayName.toString(), object : ApiManager.QRCodeLoadedCallback {
                override fun onQRCodeLoaded(qrToken: String) {}

                override fun onQRCodeLoaded(jid: String?, config: Int) {
                    var hasRosterContact = false
                    val contacts = ArrayList<UserApiResponse>()
                    RosterManager.getInstance().getContacts { contacts1 ->
                        for (contact in contacts1) {
                            // Compares the bare JID string of each roster contact with the JID
                            // from the QR result.
                            if (contact.jid.bareJidString == jid) {
                                hasRosterContact = true
                            }
                        }
                    }
                    if (!hasRosterContact) {
                        view?.showStatus(jid, config)
                        // jid!! throws if the QR result came with a null JID.
                        ApiManager.getInstance().getContact(jid!!, SessionManager.getInstance().cachedMode, object : ApiManager.LoadUserCallback {
                            override fun onUserLoaded(user: UserApiResponse) {
                                contacts.add(user)
                            }

                            override fun onDataNotAvailable() {

                            }

                        })
                    } else {
                       view?.showEmptyState()
                    }
                }

                override fun onQRCodeFailed() {
                    view?.hideAttachments()
                }

                override fun onQRCodeNotValid() {
                    view?.showLoading()
                }
            })
        }
    }

    fun updateDialogs(value: Int) {
        // Passes the value straight to the dialogs presenter. It does nothing before a dialogs
        // view is attached.
        dialogsPresenter?.setFilterMode(value)
    }

    fun hideDialogsLoader() {
        // mDialogsView is read directly, so attachDialogsView must have run first, or this throws
        // UninitializedPropertyAccessException. The same holds for the other mDialogsView calls
        // below.
        mDialogsView.onKeyboardHidden()
    }

    fun showDialogsLoader() {
        mDialogsView.onScrollEnd()
    }

    fun stopDialogs() {
        // The dialogs tab's button offers adding contacts (search) or a new group chat.
        dialogsPresenter?.showNewDialog()
    }

    fun hideDialogs() {
        mDialogsView.onKeyboardShown()
    }

    fun showDialogs() {
        mDialogsView.onAttachClicked()
    }

    fun showDialogsEmpty() {
        mDialogsView.loadHistory()
    }

    fun showSearchHint() {
        view?.showNewMessages()
    }

    /**
     * These last methods each forward to one view call, which is skipped while view is null.
     */
    fun showEmptyState() {
        view?.clearMessages()
    }

    fun hideEmptyState() {
        view?.hideTyping()
    }

    fun showErrorState() {
        view?.showAttachments()
    }


}
