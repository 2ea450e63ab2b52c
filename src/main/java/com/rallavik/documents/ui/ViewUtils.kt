package com.rallavik.documents.ui

import android.view.View

/** Shows and hides views of the document screens. */
object ViewUtils {
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}
