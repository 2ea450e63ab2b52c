/*
 * Shows one row per document summary, with its name, icon and a count badge, and turns a tap on a
 * row into a launch of ListDocumentsActivity. The adapter keeps the list it was constructed with.
 * onCreateViewHolder inflates item_list_documents for every row, and onBindViewHolder passes each
 * summary and its position to DocumentViewHolder.bind, which fills the views and installs the
 * click listener. The document type sent to the list screen comes from the row position, not from
 * the summary, so the list given to the constructor must be in the same order as the fixed
 * positions in the click handler.
 */
package com.rallavik.documents.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.documents.ListDocumentsActivity
import com.rallavik.documents.R
import com.rallavik.documents.model.DocumentSummary
import com.rallavik.documents.ui.ViewUtils.hide
import com.rallavik.documents.ui.ViewUtils.show

/**
 * The shown code never reassigns or edits documents after construction, so changes made to the
 * passed list appear only after the adapter is notified of them.
 */
class DocumentAdapter(private var documents: ArrayList<DocumentSummary>) :
    RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder>() {

    /**
     * Inner so it can reach the adapter. It looks up its three views once, when it is created, and
     * reuses them each time the row is rebound.
     */
    inner class DocumentViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        private var thumbnail: ImageView = view.findViewById(R.id.thumbnail_next)
        private var title: TextView = view.findViewById(R.id.title)
        private var badge: TextView = view.findViewById(R.id.badge_textview)
        /**
         * Every call sets the text, the icon and the badge and replaces the earlier click
         * listener, because a recycled holder still carries the state of the row it showed before.
         */
        fun bind(document: DocumentSummary, position: Int) {
            title.text = document.name
            thumbnail.setImageResource(document.icon)
            // The count comes with the row (DocumentCategoriesTask); a recycled row shows its badge again.
            if (document.total > 0) {
                // For example, a total of 3 gives the badge text "3", while a total of 0 or less
                // hides the badge.
                badge.text = "${document.total}"
                show(badge)
            } else {
                hide(badge)
            }
            // Each position opens the document list for its document type
            view.setOnClickListener(object : View.OnClickListener {
                // Every branch builds the same Intent and differs only in the document extra.
                // Positions 0 to 10 map in turn to passport, visa, ine, license, curp,
                // carInsurance, health, factura, service, prescription and others, and any other
                // position does nothing.
                override fun onClick(v: View?) {
                    when (position) {
                        0 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            // The title extra is read from the title view at tap time, and that
                            // view holds the name set by this bind.
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "passport")
                            view.context.startActivity(intent)
                        }
                        1 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "visa")
                            view.context.startActivity(intent)
                        }
                        2 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "ine")
                            view.context.startActivity(intent)
                        }
                        3 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "license")
                            view.context.startActivity(intent)
                        }
                        4 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "curp")
                            view.context.startActivity(intent)
                        }
                        5 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "carInsurance")
                            view.context.startActivity(intent)
                        }
                        6 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "health")
                            view.context.startActivity(intent)
                        }
                        7 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "factura")
                            view.context.startActivity(intent)
                        }
                        8 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "service")
                            view.context.startActivity(intent)
                        }
                        9 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "prescription")
                            view.context.startActivity(intent)
                        }
                        10 -> {
                            val intent =
                                Intent(view.context, ListDocumentsActivity::class.java)
                            intent.putExtra("title", "${title.text}")
                            intent.putExtra("document", "others")
                            view.context.startActivity(intent)
                        }
                    }
                }

            })
        }

    }

    /**
     * Passes the position along so the click handler can choose the document type from it.
     */
    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        holder.bind(documents[position], position)
    }

    override fun getItemCount() = documents.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Every row uses this one layout, so viewType is ignored.
        val view = layoutInflater.inflate(R.layout.item_list_documents, parent, false)
        return DocumentViewHolder(view)
    }

}
