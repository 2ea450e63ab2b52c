/*
 * Shows one row per OfficeDay, with a weekday label and a line of hours, and reports taps back to
 * the caller. The row's position selects both the label and the OfficeDay read from the list.
 * Position 0 is labelled Sunday and position 6 Saturday. The adapter only reads the list it is
 * given, and a tap passes the position plus one to onClick.
 */
package com.rallavik.messenger.officehours.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.profile.db.officeday2.OfficeDay

import java.text.SimpleDateFormat
import java.util.Locale

class DayHoursAdapter(val list: List<OfficeDay>, val onClick: (position: Int) -> Unit):
    RecyclerView.Adapter<DayHoursAdapter.DayViewHolder>() {

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_day_layout, parent, false)
        return DayViewHolder(view)
    }

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewDay = itemView.findViewById<TextView>(R.id.textViewDay)
        private val hoursView: TextView = itemView.findViewById(R.id.textViewHours)

        fun bind(position: Int) {
            // Positions 0 to 6 map to Sunday through Saturday; any other position leaves whatever
            // label the recycled view last showed.
            when (position) {
                0 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsSunday)
                1 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsMonday)
                2 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsTuesday)
                3 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsWednesday)
                4 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsThursday)
                5 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsFriday)
                6 -> textViewDay.text = ApplicationSingleton.getInstance().getString(R.string.HoursSettingsSaturday)
            }
            // Unavailable takes precedence over all-day, so the hours text is built only when
            // isAvailable is true.
            if (!list[position].isAvailable) {
                hoursView.text = itemView.context.getString(R.string.HoursNotAvailable)
            } else {
                if (!list[position].isAllDay) {
                    // The begin and end strings are parsed as decimal millisecond values, and
                    // parseLong throws NumberFormatException on any other text.
                    val begins: Long = java.lang.Long.parseLong(list[position].journalBegins)
                    val ends: Long = java.lang.Long.parseLong(list[position].journalEnds)
                    // Formatting a Long treats it as milliseconds since the epoch in the default
                    // time zone; for example, 34200000 becomes 09:30 in UTC, giving "09:30 hrs -
                    // 17:00 hrs" for that pair.
                    val f = SimpleDateFormat("HH:mm", Locale.US)
                    hoursView.text = f.format(begins) + " hrs - " + f.format(ends) + " hrs"
                } else {
                    hoursView.text = itemView.context.getString(R.string.HoursAllDay)
                }
            }
            // The listener is set again on each bind so that it captures this position. onClick
            // receives it one-based, so Monday at position 1 reports 2.
            itemView.setOnClickListener {
                onClick(position + 1)
            }
        }
    }
}
