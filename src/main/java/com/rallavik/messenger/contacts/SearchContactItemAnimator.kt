/*
 * Uses the default list animations but lets a changed row keep its own view holder, so it updates
 * in place.
 */
package com.rallavik.messenger.contacts

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class SearchContactItemAnimator : DefaultItemAnimator() {

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
}
