/*
 * A bottom sheet of chat options whose jid is kept in the fragment arguments. On view creation it
 * reads the chat's mute state from ChatManager2 and shows either the mute or the unmute row, never
 * both. It then wires each row to one listener callback followed by dismiss. The host must
 * implement MultimediaBottomSheetListener, otherwise onAttach throws.
 */
package com.rallavik.messenger.chat.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rallavik.messenger.R
import com.rallavik.messenger.cache.ChatManager2

/**
 * The chat's options sheet: mute or unmute (whichever applies to the chat of this jid),
 * self-destruction, notification level and the shared multimedia. The host handles each choice.
 */
class MultimediaBottomSheetDialogFragment() : BottomSheetDialogFragment() {

    /** The jid goes into the arguments, so a sheet restored after rotation still knows its chat. */
    constructor(jid: String) : this() {
        arguments = Bundle().apply { putString("jid", jid) }
    }

    /**
     * Read from the arguments on each access; empty when the sheet was created without a jid.
     */
    private val jid: String get() = arguments?.getString("jid") ?: ""

    interface MultimediaBottomSheetListener {
        fun onMuteClick()
        fun onUnmuteClick()
        fun onSelfDestructClick()
        fun onNotificationClick()
        fun onMultimediaClick()
    }

    /**
     * Assigned in onAttach, which runs before the view exists, so the click handlers can call it
     * without a null check.
     */
    private lateinit var listener: MultimediaBottomSheetListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MultimediaBottomSheetListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement MultimediaBottomSheetListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chat_sheet_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty jid skips the settings lookup and counts as not muted, so the mute row shows.
        val muted = jid.isNotEmpty() && ChatManager2.getInstance().getChatSettings(jid).isMuted()
        view.findViewById<View>(R.id.mute_item).visibility = if (muted) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.unmute_item).visibility = if (muted) View.VISIBLE else View.GONE
        choice(view, R.id.mute_item) { listener.onMuteClick() }
        choice(view, R.id.unmute_item) { listener.onUnmuteClick() }
        choice(view, R.id.selfdestruction_option) { listener.onSelfDestructClick() }
        choice(view, R.id.linearNotifications) { listener.onNotificationClick() }
        choice(view, R.id.linearFileShare) { listener.onMultimediaClick() }
    }

    private fun choice(view: View, id: Int, action: () -> Unit) {
        view.findViewById<View>(id).setOnClickListener {
            action()
            // The host's callback runs first, then the sheet closes, for every option alike.
            dismiss()
        }
    }
}
