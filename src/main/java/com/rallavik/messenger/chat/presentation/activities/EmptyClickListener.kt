/*
 * View click listener whose onClick ignores the view and does nothing.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.view.View

internal object emptyClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
