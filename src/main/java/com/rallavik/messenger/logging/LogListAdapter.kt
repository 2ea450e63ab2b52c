/*
 * Lists log strings in a RecyclerView, one card per entry, and hands the tapped entry's text to
 * the listener.
 */
package com.rallavik.messenger.logging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R

class LogListAdapter(val logs: ArrayList<String>, val listener: (String) -> Unit):
    RecyclerView.Adapter<LogListAdapter.LogViewHolder>() {
    override fun getItemCount(): Int {
        return logs.size
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        // Passing parent with attachToRoot false applies its layout params while leaving
        // attachment to RecyclerView.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_loglist,parent,false)
        return LogViewHolder(v)
    }


    /**
     * Inner, so holders read the adapter's logs and listener directly.
     */
    inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.loglist_item)
        private val textView: TextView = itemView.findViewById(R.id.loglist_item_text)
        fun bind(position: Int){
            textView.text = logs[position]

            // Rebinding replaces the card's click handler, so a recycled card reports only its
            // current entry.
            cardView.setOnClickListener(){
                listener(logs[position])
            }
        }

    }

}
