package com.rallavik.messenger.contacts;

import com.rallavik.messenger.contacts.model.Contact2;
import com.rallavik.messenger.ResultCallback;
import com.rallavik.messenger.chat.model.RallavikChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for contacts. showContacts accepts a list of any Contact2 subtype, while
 * updateContacts requires an ArrayList.
 */
public interface ContactsPresenter extends ResultCallback<ContactsListView> {
  void loadContacts();

  /**
   * @param list the list of items to show.
   */
  void showContacts(List<? extends Contact2> list);

  /**
   * @param list the list to use as the updated list.
   */
  void updateContacts(ArrayList<Contact2> list);

  /**
   * @param search the query of contacts to find.
   */
  void searchContacts(String search);

  /**
   * @param contact the contact to show as selected.
   * @param flag whether the item is selected or not.
   */
  void selectContact(Contact2 contact, boolean flag);

  /**
   * @param chat the rallavik chat to be viewed.
   */
  void openChat(RallavikChat chat);

  void showEmptyState();

  void hideEmptyState();

  /** The presenter hands itself to its view under this name. */
  void setPresenter(ContactsListView presenter);

  @Override
  default void onResult(ContactsListView presenter) { setPresenter(presenter); }
}
