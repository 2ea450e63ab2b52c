/*
 * Shows the user's contacts in a RecyclerView, or a placeholder text when there are none, and
 * sends taps, long-press menu choices and delete confirmations to a presenter. The presenter is
 * handed in through setPresenter and calls back into the ContactsView methods here to fill the
 * list, open chats or ask for confirmation. While the fragment is started it also receives
 * EventBus events on the main thread, which reload the list, delete a contact, update one row or
 * toggle online display. The hosting context must implement OnPrivateContentStatusListener, which
 * is told about this fragment once its view exists.
 */
package com.rallavik.messenger.contacts

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.NetworkConnected
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import com.rallavik.messenger.contacts.events.DeleteContact
import com.rallavik.messenger.contacts.events.NewContact
import com.rallavik.messenger.contacts.events.UpdateRoster
import com.rallavik.messenger.contacts.events.UpdateTypeStatusContactRoster
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.utils2.hide
import com.rallavik.messenger.utils2.show
import com.rallavik.messenger.navigation.FragmentNavigator
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils.ChatUtils
import app.logging.core.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContactsFragment : Fragment(), ContactsView {

    /**
     * Assigned only in setPresenter; a click or bus event arriving before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: ContactsListView
    private lateinit var adapter: ContactsAdapter2
    /**
     * The host context itself, captured in onAttach.
     */
    private lateinit var mListener: OnPrivateContentStatusListener
    /**
     * Set in onCreateView; this and placeHolder are toggled so only one is visible.
     */
    private lateinit var recycler: RecyclerView
    private lateinit var placeHolder: TextView

    interface OnPrivateContentStatusListener : FragmentNavigator

    override fun showEmptyState() {
        placeHolder.setText(R.string.ContactsFragmentNoContactsPh)
        recycler.hide()
        placeHolder.show()
    }

    /**
     * Does nothing; the list becomes visible again only through showContacts or updateContacts.
     */
    override fun hideEmptyState() {

    }

    override fun showContacts(contacts: List<Contact2>) {
        recycler.show()
        placeHolder.hide()
        adapter.setContacts(contacts)
    }

    override fun updateContacts(filteredContacts: ArrayList<Contact2>) {
        adapter.setFilteredContacts(filteredContacts)
        recycler.show()
        placeHolder.hide()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun networkConnected(event: NetworkConnected) {
        // Passes the connection status from the event straight to the adapter.
        adapter.setShowOnline(event.status)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun newContact(roster: NewContact){
        // A new contact triggers a full reload through the presenter rather than an insert.
        mPresenter.loadContacts()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time so that onViewCreated can rely on mListener being set.
        if (context is OnPrivateContentStatusListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnPrivateContentStatusListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is created here, before onCreateView attaches it in setupRecyclerView, and
        // both click lambdas resolve the contact by adapter position.
        adapter = ContactsAdapter2(itemClick = { position ->
            mPresenter.selectContact(adapter.getItem(position).jid)
        },

                itemLongClick = { position ->
                    val contact = adapter.getItem(position)

                    val builder = context?.let { AlertDialog.Builder(it) }
                    val profile = ApplicationSingleton.instance.getString(R.string.ContactsFragmentProfile)
                    val delete = ApplicationSingleton.instance.getString(R.string.ContactFragmentDelete)
                    val items = arrayOf(profile, delete)
                    builder?.setItems(items) { _, which ->
                        when (which) {
                            // which is the index into items, so 0 is the profile entry and 1 is
                            // delete; picking delete while offline calls showInternetRequired
                            // instead of confirmDeleteContact.
                            0 -> mPresenter.showProfile(contact.jid.getBareJidString())
                            1 -> {
                                if (ChatUtils.isNetworkConnected())
                                    mPresenter.confirmDeleteContact(contact)
                                else
                                    mPresenter.showInternetRequired()
                            }
                        }

                    }
                    val dialog = builder?.create()
                    dialog?.show()

                })
        // Stable ids must be enabled before the adapter gets observers, which happens later in
        // onCreateView.
        adapter.setHasStableIds(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_list, container, false)

        recycler = view.findViewById(R.id.recyclerView)
        placeHolder = view.findViewById(R.id.placeholderTextView)

        setupRecyclerView(recycler)

        return view
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, so the check guards repeated
        // onStart calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        // Unregistered while stopped, so events posted then never reach this fragment.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListener.openContacts(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeContact(event: DeleteContact) {
        Logger.log("DeleteContact")
        // Passes false, the same value the "remove just for me" button uses.
        mPresenter.deleteContact(event.contact, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateContact(event: UpdateRoster) {
        Logger.log("UpdateRoster")
        mPresenter.loadContacts()
    }

    override fun openChat(rallavikChat: RallavikChat) {
        activity?.let { ChatActivity.start(it, rallavikChat) }
    }

    override fun setPresenter(presenter: ContactsListView) {
        this.mPresenter = presenter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateContact(event: UpdateTypeStatusContactRoster) {
        Logger.log("UpdateTypeStatusContactRoster")
        adapter.updateContact(event.contact)
    }

    override fun searchContacts(jid: String) {
        activity?.let {
            ChatDetailActivity.start(it, jid)
        }
    }

    /**
     * Builds the delete confirmation: positive deletes with false, the neutral button (added only
     * when showDeleteDialogForMe is true) deletes with true, and negative does nothing; with no
     * context the builder is null and nothing is shown.
     */
    override fun selectContact(contact: Contact2, showDeleteDialogForMe: Boolean) {
        val builder = context?.let { AlertDialog.Builder(it) }
        // The contact's display name fills the placeholder in the localized string.
        val message = String.format(ApplicationSingleton.instance.getString(R.string.ContactsFragmentAreYouSureDeleteContact), contact.displayName)
        builder?.setMessage(message)

        builder?.setPositiveButton(ApplicationSingleton.instance.getString(R.string.ContactsRemoveJustForMe)) { _, _ ->
            mPresenter.deleteContact(contact, false)
        }
        if (showDeleteDialogForMe) {
            builder?.setNeutralButton(ApplicationSingleton.instance.getString(R.string.ContactsRemoveAll)) { _, _ ->
                mPresenter.deleteContact(contact, true)
            }
        }
        builder?.setNegativeButton(android.R.string.no, NoOpClickListener)
        val dialog = builder?.create()
        dialog?.show()
    }

    /**
     * Shows only a toast saying an internet connection is required; it loads nothing.
     */
    override fun loadContacts() {
        Toast.makeText(activity, R.string.ContactFragmentInternetConnectionRequired, Toast.LENGTH_SHORT).show()
    }

    private fun setupRecyclerView(recyclerView: RecyclerView?) {
        // Stops a multi-touch from being split across two rows at once.
        recyclerView?.isMotionEventSplittingEnabled = false
        val manager = LinearLayoutManager(context)
        recyclerView?.layoutManager = manager
        if (context != null) {
            // The cast is needed because context is a getter the compiler cannot smart-cast after
            // the null check.
            recyclerView?.addItemDecoration(ListDividerDecoration(context as Context))
        }
        recyclerView?.adapter = adapter
        recyclerView?.itemAnimator = ReusingItemAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ReusingItemAnimator : DefaultItemAnimator() {
        /**
         * Always reusing the holder makes change animations rebind the existing row view instead
         * of cross-fading a second copy.
         */
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return true
        }
    }

    /**
     * Shared listener for the negative button; the dialog still closes on its own after the click.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {

        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle to be recreated.
         */
        fun newInstance(): Fragment {
            return ContactsFragment()
        }

    }


}
