package com.rallavik.messenger.contacts

/** The contacts list screen, as ContactsPresenterImpl drives it: one contract, two names. */
typealias ContactsView = ContactsPresenter
