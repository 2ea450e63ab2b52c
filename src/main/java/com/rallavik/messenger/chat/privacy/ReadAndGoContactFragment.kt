/*
 * Shows a shared contact's name and phone number as a read-and-go attachment. The host activity
 * must implement FragmentCreatedListener; onAttach checks this and throws otherwise. Once the view
 * exists, onViewCreated hands the fragment to the listener through bindView. showAttachment then
 * hides the activity's progress bar and fills the two text views from the attachment's extra
 * params. It relies on the lateinit views, so it must not run before onCreateView. The loading,
 * file and text callbacks do nothing here.
 */
package com.rallavik.messenger.chat.privacy

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.utils2.makeGone
import java.io.File

/**
 * This fragment is used to display read and go contacts.
 */
class ReadAndGoContactFragment : Fragment(), AttachmentView {

    /**
     * Assigned in onCreateView. Reading this before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nameTextView: TextView
    private lateinit var phoneTextView: TextView
    /**
     * Looked up in the host activity's layout, not in this fragment's view. It stays null if no
     * activity is attached when the view is created.
     */
    private var progressBar: ProgressBar? = null

    private var listener: FragmentCreatedListener? = null

    override fun showAttachment(attachment: Attachment) {
        bindContact(attachment)
    }

    private fun bindContact(attachment: Attachment) {
        progressBar?.let { it?.makeGone() }

        // The name and phone come only from the attachment's extraParams, not from its file.
        val contact = Attachment.convertExtrasToContact(attachment.extraParams)
        nameTextView.text = contact.name
        phoneTextView.text = contact.phone
    }

    override fun showLoading() {}
    override fun hideLoading() {}

    override fun showFile(file: File, password: String) {}

    override fun showText(text: String) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so a host that cannot receive bindView is caught at once.
        if (context is FragmentCreatedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentCreatedListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val view = inflater.inflate(R.layout.fragment_read_and_go_contact, container, false)
        progressBar = activity?.findViewById(R.id.progressBar)
        nameTextView = view.findViewById(R.id.contact_username)
        phoneTextView = view.findViewById(R.id.item_subtitle)

        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment no longer holds the activity it was detached from.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after the text views are bound, so the listener can then call showAttachment.
        listener?.bindView(this)
    }

    companion object Factory {
        /**
         * Instantiates a new ReadAndGoContactFragment.
         *
         * @return A new instance of fragment ReadAndGoContactFragment.
         */
        fun create(): ReadAndGoContactFragment {
            return ReadAndGoContactFragment()
        }
    }
}
