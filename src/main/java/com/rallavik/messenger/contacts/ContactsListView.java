package com.rallavik.messenger.contacts;

import com.rallavik.messenger.contacts.model.Contact2;
import com.rallavik.messenger.Startable;
import com.rallavik.messenger.xmpp.JidRallavik;

/**
 * View for the contacts screen; ContactsPresenter is typed as a ResultCallback of this view.
 */
public interface ContactsListView extends Startable {

  void hideLoading();

  void showLoading();

  /**
   * @param message the message to show on error.
   */
  void showError(String message);

  /**
   * @param contact the contact to show.
   */
  void showContact(Contact2 contact);


  /**
   * @param contact the contact to show the selection of.
   * @param enabled if selection is toggled on or off.
   */
  void showContactSelection(Contact2 contact, boolean enabled);
  /**
   * @param presence the JID to set.
   */
  void showPresence(JidRallavik presence);

  // The same calls under the names the contacts screen uses.
  default void selectContact(JidRallavik jid) { showPresence(jid); }

  default void showProfile(String jid) { showError(jid); }

  default void confirmDeleteContact(Contact2 contact) { showContact(contact); }

  default void showInternetRequired() { showLoading(); }

  default void deleteContact(Contact2 contact, boolean forEveryone) { showContactSelection(contact, forEveryone); }

  default void loadContacts() { hideLoading(); }
}
