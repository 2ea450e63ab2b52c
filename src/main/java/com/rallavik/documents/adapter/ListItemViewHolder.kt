/*
 * Connects three action icons of a list row to a DocumentEventHandler, so that each tap reports
 * the bound item to the handler.
 */
package com.rallavik.documents.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.documents.R
import com.rallavik.documents.view.DocumentEventHandler

/**
 * Open so that subclasses can bind more fields. The listener is fixed at construction and is
 * shared by every bind.
 */
open class ListItemViewHolder<T>(view: View, private val listener: DocumentEventHandler<T>) :
    RecyclerView.ViewHolder(view) {
    private var imgDocument: ImageView = itemView.findViewById(R.id.img_document)
    private var imgEdit: ImageView = itemView.findViewById(R.id.img_edit)
    private var imgRemove: ImageView = itemView.findViewById(R.id.img_remove)


    fun getListener(): DocumentEventHandler<T> {
        return listener
    }

    /**
     * Each call replaces all three listeners, so a recycled holder reports only its latest item:
     * the document icon goes to showErrorPayload, edit goes to showPayload and remove goes to
     * showWarningPayload.
     */
    open fun bind(item: T) {
        imgDocument.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getListener().showErrorPayload(item)
            }
        })
        imgEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getListener().showPayload(item)
            }
        })
        imgRemove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getListener().showWarningPayload(item)
            }
        })
    }

}
