/*
 * Shows the uploaded-log entries in a vertical list and copies an entry's text to the clipboard on
 * a long press. onCreate loads the entries once from the uploaded-log store into the activity's
 * logs field and hands that same list to LogAdapter. The adapter counts items from its own
 * reference, while the view holder indexes the activity's field, so both must keep pointing to the
 * one list.
 */
package com.rallavik.messenger.presentation.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.utils.DisplayText

class UploadsHistoryActivity : BaseActivity() {

    private var logs: ArrayList<DisplayText> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_log_layout)
        val recyclerChatLog = findViewById<RecyclerView>(R.id.recycler_logs)
        val layoutManager = LinearLayoutManager(this)
        recyclerChatLog.layoutManager = layoutManager
        // Loaded once per creation, so logs inserted while this screen is open only appear after
        // it is recreated.
        logs = ChatDatabase.getUploadedLogStore().loadLogs()
        recyclerChatLog.adapter = LogAdapter(logs)
    }

    private inner class LogAdapter internal constructor(private val logs: ArrayList<DisplayText>) : RecyclerView.Adapter<LogViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            return LogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_loglist, parent, false))
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            // This is the same list object that bind indexes through the activity field, so every
            // bound position is in range.
            return logs.size
        }
    }

    private inner class LogViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemCard: CardView = itemView.findViewById(R.id.loglist_item)
        val itemText: TextView = itemView.findViewById(R.id.loglist_item_text)

        fun bind(position: Int) {
            itemText.text = logs[position].text
            // The listener is set again on each bind, so a recycled card copies the text it shows
            // now, not the text of an earlier row.
            itemCard.setOnLongClickListener { v ->
                val clipboard = this@UploadsHistoryActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("label", itemText.text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(ApplicationSingleton.context, R.string.UploadsHistoryTextCopied, Toast.LENGTH_SHORT).show()
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }
}
