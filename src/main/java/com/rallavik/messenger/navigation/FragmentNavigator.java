/*
 * Declares the navigation a host must provide: opening a given dialogs fragment or contacts
 * fragment, and closing.
 */
package com.rallavik.messenger.navigation;

import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment;
import com.rallavik.messenger.contacts.ContactsFragment;

public interface FragmentNavigator {
    void openDialogs(DialogsFragment fragment);
    void openContacts(ContactsFragment fragment);
    void close();
}
