/*
 * Adds contacts from QR codes, either from a scanner activity result or from a raw token string.
 * Both paths send the code and the current account display name to ApiManager.readQrCode, and they
 * share the same callback logic. In that logic the roster is scanned for the returned jid, and the
 * user's own jid is excluded. Only then is the dialog shown and the user's details requested.
 * pendingFinish defers finishing the view until finishIfPending is called.
 */
package com.rallavik.messenger.contacts.qrcode

import android.app.Activity
import android.content.Intent
import com.google.zxing.integration.android.IntentIntegrator
import com.rallavik.messenger.contacts.photo.dialog.DialogView
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.XmppRosterManager

class QrContactPresenter : BasePresenter<DialogView>() {

    /**
     * Set only when a non-cancelled result arrives without an intent; it is read by
     * finishIfPending and never cleared.
     */
    private var pendingFinish = false

    /**
     * Re-checked on every access against the application singleton, so a permission granted later
     * takes effect on the next result.
     */
    private val isCameraAvailable: Boolean
        get() = ChatUtils.hasCameraPermission(com.rallavik.messenger.application.ApplicationSingleton.getInstance())

    /**
     * A cancelled result finishes the view, and a missing intent defers finishing. Otherwise the
     * result is parsed. Without camera permission the dialog buttons are shown; with empty
     * contents the dialog is shown; with contents, the code is sent to the server.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_CANCELED) {
            view?.let { view -> view.finish() }
        } else {

            // Returns before parsing, so the view stays open until finishIfPending runs.
            intent ?: run {
                pendingFinish = true
                return@onActivityResult
            }

            // A null parse result, which ZXing returns for a request code that is not its own,
            // leaves the view unchanged.
            val qrResponse = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            if (isCameraAvailable) {
                qrResponse?.let { response ->

                    if (response.contents == null) {
                        view?.let { view -> view.showDialog() }
                    } else {
                        // With no account, toString on the null value sends the literal text
                        // "null" as the display name.
                        val displayName = SessionManager.getInstance().account?.displayName.toString()
                        val qrTokenResult =  response.contents
                        ApiManager.getInstance().readQrCode(qrTokenResult, displayName, object : ApiManager.QRCodeLoadedCallback {
                            override fun onQRCodeLoaded(qrToken: String) {

                            }

                            // The roster scan sets alreadyContactExist when any contact's bare jid
                            // string equals the returned jid.
                            override fun onQRCodeLoaded(jid: String?, config: Int) {
                                var alreadyContactExist = false
                                val result = ArrayList<UserApiResponse>()

                                XmppRosterManager.getInstance().getContacts {
                                    for (contact in it) {
                                        if (contact.jid.getBareJidString() == jid) {
                                            alreadyContactExist = true
                                        }
                                    }
                                }

                                //check that contact not refer to the current user
                                var currentJid = SessionManager.getInstance().account?.jid?.getBareJidString()

                                // Both must hold: the jid is not already in the roster and is not
                                // the current user's. With no account, currentJid is null, and the
                                // nullable equals yields false for any non-null jid.
                                if (!alreadyContactExist && currentJid.equals(jid) == false) {
                                    view?.let { it.showDialogMessage(jid, config) }

                                    val cachedMode = SessionManager.getInstance().cachedMode
                                    ApiManager.getInstance().getContact(jid!!, cachedMode,
                                            object : ApiManager.LoadUserCallback {

                                                override fun onDataNotAvailable() {
                                                }

                                                override fun onUserLoaded(contact: UserApiResponse) {
                                                    result.add(contact)
                                                }
                                    })
                                } else {
                                    // Covers both the existing-contact case and the own-jid case
                                    // by hiding progress instead of showing the add dialog.
                                    view?.let { it.hideDialogProgress() }
                                }
                            }

                            // An invalid code puts the dialog into its progress state, as an empty
                            // token does in handleToken.
                            override fun onQRCodeNotValid() {
                                view?.let { view -> view.showDialogProgress() }
                            }

                            // A failed request dismisses the dialog.
                            override fun onQRCodeFailed() {
                                view?.let { view -> view.dismissDialog() }
                            }

                        })
                    }
                }
            } else {
                view?.let { view -> view.showDialogButtons() }
            }
        }
    }

    /**
     * Because pendingFinish is not reset, each later call finishes the view again.
     */
    fun finishIfPending() {
        if (pendingFinish)
            view?.let { view -> view.finish() }
    }

    /**
     * An empty token shows progress without any network call. Otherwise the token is sent with the
     * same callback handling as the scan path.
     */
    fun handleToken(token: String) {
        when {
            token.isEmpty() -> view?.let { view -> view.showDialogProgress() }
            else -> {
                // The token is prefixed before sending, so "abc" becomes "token:abc".
                val qrTokenResult = "token:$token"

                val displayName = SessionManager.getInstance().account?.displayName.toString()
                ApiManager.getInstance().readQrCode(qrTokenResult, displayName, object : ApiManager.QRCodeLoadedCallback {
                    override fun onQRCodeLoaded(qrToken: String) {

                    }

                    override fun onQRCodeLoaded(jid: String?, config: Int) {
                        var alreadyContactExist = false
                        val result = ArrayList<UserApiResponse>()

                        XmppRosterManager.getInstance().getContacts {
                            for (contact in it) {
                                if (contact.jid.getBareJidString() == jid) {
                                    alreadyContactExist = true
                                }
                            }
                        }

                        // Like the scan path, this excludes the current user's own jid.
                        val currentJid = SessionManager.getInstance().account?.jid?.getBareJidString()
                        if (!alreadyContactExist && currentJid.equals(jid) == false) {
                            view?.let { it.showDialogMessage(jid, config) }

                            val cachedMode = SessionManager.getInstance().cachedMode
                            ApiManager.getInstance().getContact(jid!!, cachedMode,
                                    object : ApiManager.LoadUserCallback {

                                        override fun onDataNotAvailable() {
                                        }

                                        override fun onUserLoaded(contact: UserApiResponse) {
                                            result.add(contact)
                                        }
                                    })
                        } else {
                            // Hides progress when the jid is already a contact or belongs to the
                            // current user.
                            view?.let { it.hideDialogProgress() }
                        }
                    }

                    // An invalid token shows the progress state, matching the empty-token branch
                    // above.
                    override fun onQRCodeNotValid() {
                        view?.let { view -> view.showDialogProgress() }
                    }

                    override fun onQRCodeFailed() {
                        // A failed request dismisses the dialog, as in the scan path.
                        view?.let { view -> view.dismissDialog() }
                    }

                })
            }
        }
    }
}
