/*
 * Fills a bottom sheet with the name and phone passed as arguments, each blank when missing. The
 * add button builds a contacts insert intent carrying both values. The intent starts only if some
 * activity resolves it, and the sheet dismisses either way.
 */
package com.rallavik.messenger.chat.presentation.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rallavik.messenger.R

/**
 * Shows a contact card received in a chat (arguments "extra_contact_name" and
 * "extra_contact_phone") and offers to add it to the device's contacts.
 */
class ContactBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chat_sheet_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments fall back to empty strings, so neither the text views nor the intent
        // extras get null.
        val name = arguments?.getString("extra_contact_name") ?: ""
        val phone = arguments?.getString("extra_contact_phone") ?: ""
        view.findViewById<TextView>(R.id.contact_username).text = name
        view.findViewById<TextView>(R.id.item_subtitle).text = phone
        view.findViewById<View>(R.id.button_add).setOnClickListener {
            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            // Checking resolveActivity first avoids ActivityNotFoundException on devices with no
            // activity that handles contact inserts.
            if (intent.resolveActivity(requireContext().packageManager) != null) startActivity(intent)
            dismiss()
        }
    }
}
