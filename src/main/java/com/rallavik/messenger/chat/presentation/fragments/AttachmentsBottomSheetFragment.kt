/*
 * Shows a bottom sheet with five attachment buttons. Each button reports to the host's
 * BottomSheetListener and asks the sheet to hide. onAttach requires the host context to implement
 * the listener. setupDialog inflates the layout and finds the BottomSheetBehavior in the
 * CoordinatorLayout params of the view's parent. It registers a callback that dismisses the
 * fragment once the sheet is hidden, so both swipes and button taps close it. The callback is
 * removed again on destroy and when instance state is saved.
 */
package com.rallavik.messenger.chat.presentation.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rallavik.messenger.R
import java.util.HashMap

class AttachmentsBottomSheetFragment(jid: String = "") : BottomSheetDialogFragment() {
    /**
     * Set only in onAttach, which throws for any other host, so the button handlers can use it
     * without checks.
     */
    private lateinit var listener: BottomSheetListener
    private var sheetBehavior: BottomSheetBehavior<*>? = null
    private var cachedViews: HashMap<*, *>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BottomSheetListener) {
            this.listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement MultimediaBottomSheetListener")
        }
    }

    /**
     * Any hide, from a swipe or from a button calling setState, ends up here and dismisses the
     * fragment.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, f1: Float) {}
        override fun onStateChanged(bottomSheet: View, i: Int) {
            if (i == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * With the callback removed, a hide after state is saved no longer calls dismiss(); dismissing
     * at that point can throw in fragment transactions.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * setupDialog is restricted library API, so the lint warning is suppressed.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val view = View.inflate(context, R.layout.attachments_bottom_sheet, null)
        val videoButton: ImageButton = view.findViewById(R.id.videoButton)
        val locationButton: ImageButton = view.findViewById(R.id.locationButton)
        val shareContactButton: ImageButton = view.findViewById(R.id.shareContactButton)
        val mediaButton: ImageButton = view.findViewById(R.id.galleryMultimedia)
        val documentButton: ImageButton = view.findViewById(R.id.galleryDocument)
        dialog.setContentView(view)
        // The parent exists only after dialog.setContentView; it is the sheet container, whose
        // CoordinatorLayout params carry the behavior.
        val newParent = view.parent as View
        val params = newParent.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        // If no BottomSheetBehavior is found, sheetBehavior stays null. The buttons still notify
        // the listener, but the sheet is not hidden and the fragment is not dismissed.
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            sheetBehavior = behavior
            (sheetBehavior as BottomSheetBehavior<*>).addBottomSheetCallback(bottomSheetCallback)
        }

        // Video and media hide the sheet before notifying the listener, while location, contact
        // and document notify first; the dismiss itself waits for the state callback.
        videoButton.setOnClickListener {
            sheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

            listener.onVideoClick()
        }

        locationButton.setOnClickListener { view1 ->
            listener.onLocationClick()
            sheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        shareContactButton.setOnClickListener { View ->
            listener.onShareContactClick()
            sheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        mediaButton.setOnClickListener { view1 ->
            sheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
            listener.onGalleryMediaClick()
        }

        documentButton.setOnClickListener { view1 ->
            listener.onGalleryDocumentClick()
            sheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    /**
     * Implemented by the host context, with one method for each attachment button.
     */
    interface BottomSheetListener {
        fun onGalleryMediaClick()
        fun onGalleryDocumentClick()
        fun onVideoClick()
        fun onLocationClick()
        fun onShareContactClick()
    }
}
