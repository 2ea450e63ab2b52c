/*
 * Callback that takes an optional attachment and turns its extra params into a contact name and
 * phone. It stores both in the given bundle, sets the bundle as the fragment's arguments, and then
 * shows the contact bottom sheet on the UI thread.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.os.Bundle
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.presentation.fragments.ContactBottomSheetDialogFragment

class ContactSheetCallback(private val activity: ChatActivity, private val bundle: Bundle, private val fragment: ContactBottomSheetDialogFragment) : (Attachment?) -> Unit {
    override fun invoke(attachment: Attachment?) {
        bindContactArguments(attachment)
    }

    private fun bindContactArguments(attachment: Attachment?) {
        // If the attachment or its extras are null, both keys are stored as null and the sheet is
        // still shown.
        val contact = attachment?.extraParams
            ?.let { params -> Attachment.convertExtrasToContact(params) }

        bundle.putString("extra_contact_name", contact?.name)
        bundle.putString("extra_contact_phone", contact?.phone)
        fragment.arguments = bundle

        // runOnUiThread runs the show at once when already on the main thread and posts it there
        // otherwise.
        activity.runOnUiThread(ShowContactSheetRunnable())
    }

    inner class ShowContactSheetRunnable : Runnable {
        override fun run() {
            fragment.show(activity.supportFragmentManager, fragment.tag)
        }
    }
}
