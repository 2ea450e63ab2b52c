/*
 * ApiManager callback that fills in a contact from a loaded user. Email and mobile phone are
 * copied only when their BooleanRef flags are set. The contact is then written to the contact
 * cache and a SharedInfoViewModel event is posted. The flags are read when the callback fires, so
 * the caller can still change them after creating it.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.contacts.model.Contact2 as Contact
import com.rallavik.messenger.eventbus.SharedInfoViewModel
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class UserLoadedCallback(
    private val fetchEmail: Ref.BooleanRef,
    private val contact: Contact,
    private val fetchPhone: Ref.BooleanRef
) : ApiManager.LoadUserCallback {

    override fun onUserLoaded(user: UserApiResponse) {
        if (fetchEmail.element) {
            contact.emailAddress = user.email.toString()
        }
        if (fetchPhone.element) {
            contact.mobilePhone = user.mobilePhone.toString()
        }
        ContactCacheImpl.getInstance().updateContact(contact)
        EventBus.getDefault()
            .post(SharedInfoViewModel(contact.email, contact.phone, contact.jid))
    }

    /**
     * When no user data is available, the contact is not changed or cached and no event is posted.
     */
    override fun onDataNotAvailable() {
        // noop
    }
}
