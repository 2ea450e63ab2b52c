/*
 * Connects a view to chat storage for one jid. It registers itself with the view on construction,
 * loads the contact on start, and writes access codes, ringtone and dissuasion settings through
 * ChatDatabase and ChatManager2. The loaded contact and the URI passed to setRingtone are kept as
 * state. saveRingtone therefore needs setRingtone to have been called first, and a loaded contact
 * to rebuild the notification channel.
 */
package com.rallavik.messenger.chat.privacy

import android.net.Uri
import android.os.Build
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.call.notification.NotificationHelper

class ChatPrivacyPresenterImpl(
	private val jid: String,
	val mView: ChatPrivacyView
) : ChatPrivacyPresenter {
	
	/**
	 * Set only by setRingtone; saveRingtone does nothing while this is null.
	 */
	private var ringtoneUri: Uri? = null
	/**
	 * Filled asynchronously by loadContact and stays null if the cache reports no data. While it
	 * is null, saveRingtone skips rebuilding the channel and the disabled branch of saveContact
	 * writes a null photo.
	 */
	private var contact: Contact2? = null

	init {
		mView.setPresenter(this)
	}
	
	override fun saveAccessCode(jid: String, accessCode: String) {
		ChatDatabase.jidInfo().setAccessCode(jid, accessCode)
	}
	
	override fun start() {
		if (SessionManager.getInstance().cachedState >= Build.VERSION_CODES.HONEYCOMB) {
			mView.showAliasLayouts()
		} else {
			mView.hideAliasLayouts()
		}
		loadContact(jid)
	}
	
	override fun onStop() {
		mView.hideProgress()
	}
	
	override fun saveRingtone() {
		if (ringtoneUri != null) {
			ChatManager2.getInstance().setChatTitle(jid, ringtoneUri.toString())
			// On Android O and later a channel's sound is fixed once the channel is created. The
			// old channel is therefore deleted and a new one is built with the chosen URI. The
			// returned key is stored only when it is non-null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val currentContact = contact
				if (currentContact != null) {
					NotificationHelper.deleteChannel(ApplicationSingleton.applicationContext(), currentContact.username)
					val key = NotificationHelper.createContactChannel(
						ApplicationSingleton.applicationContext(),
						jid,
						currentContact.displayName,
						ringtoneUri!!,
						true
					)
					if (key != null) {
						ChatManager2.getInstance().setChatKey(jid, key)
					}
				}
			}
		}
	}

	override fun onResume() {
	}

	override fun takePhoto() {
		mView.checkStoragePermissionAndCapture()
	}

	override fun pickPhoto() {
		mView.openMediaPicker()
	}

	override fun onClose() {
		mView.closeScreen()
	}
	
	override fun setRingtone(ringtone: Uri) {
		ringtoneUri = ringtone
	}
	
	override fun loadContact(jid: String) {
		ContactCacheImpl.getInstance().loadContact(jid, object : ContactCache.ContactCallback {
			override fun onContactLoaded(contact: Contact2) {
				this@ChatPrivacyPresenterImpl.contact = contact
				mView.populateContact(contact)
			}

			override fun onDataNotAvailable() {

			}
		})
	}
	
	override fun saveContact(
		enabled: Boolean,
		name: String,
		phone: String,
		email: String,
		photo: ByteArray?,
		contactJid: String
	) {
		// When enabled, the supplied dissuasion fields and photo are written. When disabled, they
		// are reset and the photo is restored from the loaded contact's avatar. Dialogs are
		// refreshed either way.
		if (enabled) {
			ChatDatabase.jidInfo().setDissuasion(enabled, name, phone, email, photo, contactJid)
			ChatDatabase.jidInfo().setDissuasionPhoto(contactJid, photo)
		} else {
			ChatDatabase.jidInfo().resetDissuasion(contactJid)
			ChatDatabase.jidInfo().setDissuasionPhoto(contactJid, contact?.avatar)
		}
		ChatManager2.getInstance().refreshDialogs()
	}
}
