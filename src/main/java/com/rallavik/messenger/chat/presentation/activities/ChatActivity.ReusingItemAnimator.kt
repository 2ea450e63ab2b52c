/*
 * Item animator that always reuses the existing view holder when an item changes, so updates
 * animate in place instead of cross-fading between two holders.
 */
package com.rallavik.messenger.chat.presentation.activities

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class ReusingItemAnimator : DefaultItemAnimator() {
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>): Boolean = true
}
