/*
 * Holds office-hours editing state for one weekday and writes changes through the shared
 * repository. loadDay reads a day on the IO dispatcher and publishes it, with its start and end
 * hours, to LiveData on the main thread. The hour setters check the new hour against the other
 * stored hour, then write and publish it or post a message to errors. Call loadDay first, because
 * every write skips silently while selectedDay is empty.
 */
package com.rallavik.messenger.events.holder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rallavik.messenger.officehours.data.OfficeHoursRepository
import com.rallavik.messenger.profile.db.calendar.CalendarUtils
import com.rallavik.messenger.profile.db.officeday2.OfficeDay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HoursViewModel : ViewModel() {
    /**
     * Read-only view of errorLive; each failed hour check wraps a new message in a ValueHolder.
     */
    val errors: LiveData<ValueHolder<String>>
        get() = errorLive
    private val repository = OfficeHoursRepository.getInstance()

    private val errorLive = MutableLiveData<ValueHolder<String>>()


    /**
     * A null result from the repository clears startHour and endHour as well as selectedDay.
     */
    fun loadDay(day: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val dayInWeek = repository.getOfficeHours(day)
            withContext(Dispatchers.Main) {
                selectedDay.value = dayInWeek
                endHour.value = dayInWeek?.journalEnds
                startHour.value = dayInWeek?.journalBegins
            }
        }
    }

    /**
     * Runs on the main dispatcher, so the LiveData values can be set directly.
     */
    fun setStartHour(hour: Long) {
        viewModelScope.launch {
            val start = CalendarUtils.startOfNextDayAtTime(hour)
            // An unset end hour counts as 0L in this comparison.
            val end = CalendarUtils.startOfNextDayAtTime(endHour.value?.toLong() ?: 0L)
            if (start.before(end)) {
                selectedDay.value?.let { day ->
                    repository.setBegins(day.weekDay, hour.toString())
                    startHour.value = hour.toString()
                }
            } else {
                errorLive.value = ValueHolder("not valid hour, it has to be before end hour.")
            }

        }
    }

    fun setEndHour(hour: Long) {
        // Runs on IO, so every LiveData write is launched again on the main dispatcher, where
        // setValue must be called.
        viewModelScope.launch(Dispatchers.IO) {
            val end = CalendarUtils.startOfNextDayAtTime(hour)
            val start = CalendarUtils.startOfNextDayAtTime(startHour.value?.toLong() ?: 0L)
            if (end.after(start)) {
                selectedDay.value?.let { day ->
                    repository.setEnds(day.weekDay, hour.toString())
                    viewModelScope.launch { endHour.value = hour.toString() }
                }
            } else {
                viewModelScope.launch { errorLive.value = ValueHolder("not valid hour, it has to be after start hour.") }
            }


        }
    }

    fun loadDays() {
        viewModelScope.launch {
            days.value = repository.getAll()
        }
    }

    /**
     * Writes through setEnabled; does nothing while no day is selected.
     */
    fun updateDayFlag(allDay: Boolean) {
        selectedDay.value?.let { day ->
            viewModelScope.launch(Dispatchers.IO) {
                repository.setEnabled(day.weekDay, allDay)
            }
        }
    }

    /**
     * Same guard as updateDayFlag, but writes through setAllDay.
     */
    fun saveDayFlag(allDay: Boolean) {
        selectedDay.value?.let { day ->
            viewModelScope.launch(Dispatchers.IO) {
                repository.setAllDay(day.weekDay, allDay)
            }
        }
    }


    /**
     * The hours are kept as strings and parsed to Long by the setters.
     */
    val startHour by lazy { MutableLiveData<String>() }
    val endHour by lazy { MutableLiveData<String>() }
    val selectedDay by lazy { MutableLiveData<OfficeDay>() }
    val days by lazy { MutableLiveData<List<OfficeDay>>() }
}
