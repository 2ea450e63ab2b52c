/*
 * Shows one day's office-hours settings and writes every change to a HoursViewModel that is scoped
 * to the activity, so the list screen and this screen share one instance. onActivityCreated looks
 * up the switches, gets the view model, observes the selected day, the start and end hours and the
 * errors, and then attaches the listeners. LiveData only delivers values once the fragment has
 * started, so the time views looked up in the init calls already exist when the observers first
 * run. Tapping a time opens a 24-hour TimePickerDialog. The chosen time goes back to the view
 * model as epoch millis, and the startHour and endHour observers display it. The available switch
 * controls whether the all-day controls are visible, and the all-day switch controls whether the
 * start and end rows are visible.
 */
package com.rallavik.messenger.profile.presentation.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.rallavik.messenger.R
import com.rallavik.messenger.events.holder.HoursViewModel
import com.rallavik.messenger.events.holder.ValueHolder
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DailyOfficeHoursFragment : Fragment() {
    private var switchAvailable: Switch? = null
    private var switchAllDay: Switch? = null
    private var switchAllDayHint: TextView? = null
    private var startTimeHint: TextView? = null
    private var endTimeHint: TextView? = null
    private var startTimeValue: TextView? = null
    private var endTimeValue: TextView? = null

    private var viewModel: HoursViewModel? = null

    /**
     * The change is saved through saveDayFlag and then hides or shows the start and end rows.
     */
    private fun initAllDaySwitch() {
        switchAllDay?.setOnCheckedChangeListener { _, isChecked ->
            viewModel?.saveDayFlag(isChecked)
            updateTimeRange(isChecked)
        }
    }

    private fun initEndTimeViews() {
        endTimeHint = view?.findViewById(R.id.endTimeHint)
        endTimeValue = view?.findViewById(R.id.endTime)
        endTimeValue?.setOnClickListener {
            showEndTimePicker()
        }
    }

    /**
     * Locale.US keeps the digits ASCII. Formatting uses the device time zone, so a value for 9:05
     * local time shows as "09:05".
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.US)

    private fun initStartTimeViews() {
        startTimeValue = view?.findViewById(R.id.startTime)
        startTimeHint = view?.findViewById(R.id.startTimeHint)
        startTimeValue?.setOnClickListener {
            showStartTimePicker()
        }
    }

    /**
     * The new state is passed to updateDayFlag, and the all-day controls are shown or hidden to
     * match. Through updateAllDay, this also re-applies the time-row visibility.
     */
    private fun initAvailableSwitch() {
        switchAvailable?.setOnCheckedChangeListener { _, isChecked ->
            viewModel?.updateDayFlag(allDay = isChecked)
            updateAllDay(isChecked)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_daily_office_hours, container, false)
    }

    /**
     * Run on the main looper. It holds the fragment so that the listener can reach the fragment's
     * view model.
     */
    class StartTimePicker(
        private val fragment: DailyOfficeHoursFragment
    ) : Runnable {

        class StartTimeSetListener(
            private val calendar: Calendar,
            private val picker: StartTimePicker
        ) : TimePickerDialog.OnTimeSetListener {
            /**
             * The hour and minute are written into the calendar captured when the dialog opened,
             * so the date, seconds and millis stay from that moment. For example, picking 14:30
             * gives today's date at 14:30 plus the seconds from when the dialog opened.
             */
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                val timeLabel =
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.time)
                picker.fragment.viewModel?.setStartHour(calendar.time.time)
                val calendar2 = Calendar.getInstance()
                calendar2.timeInMillis = calendar.time.time
            }
        }

        /**
         * The dialog starts at the current time and uses the 24-hour view.
         */
        override fun run() {
            val mCurrentTime = Calendar.getInstance()
            val mTimePicker = TimePickerDialog(
                fragment.activity, StartTimeSetListener(mCurrentTime, this),
                mCurrentTime.get(Calendar.HOUR_OF_DAY), mCurrentTime.get(Calendar.MINUTE), true
            )
            mTimePicker.show()
        }
    }

    class EndTimePicker(
        private val fragment: DailyOfficeHoursFragment
    ) : Runnable {

        class EndTimeSetListener(
            private val calendar: Calendar,
            private val picker: EndTimePicker
        ) : TimePickerDialog.OnTimeSetListener {
            /**
             * Works the same way as the start listener, but the millis go to setEndHour.
             */
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                picker.fragment.viewModel?.setEndHour(calendar.time.time)
            }
        }

        override fun run() {
            val mCurrentTime = Calendar.getInstance()
            val mTimePicker = TimePickerDialog(
                fragment.activity, EndTimeSetListener(mCurrentTime, this),
                mCurrentTime.get(Calendar.HOUR_OF_DAY), mCurrentTime.get(Calendar.MINUTE), true
            )
            mTimePicker.show()
        }
    }

    private fun showEndTimePicker() {
        // Posting defers opening the dialog until the main looper's next pass, after the click
        // handling has finished.
        Handler(Looper.getMainLooper()).post(EndTimePicker(this))
    }

    private fun showStartTimePicker() {
        Handler(Looper.getMainLooper()).post(StartTimePicker(this))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        switchAvailable = view?.findViewById(R.id.switchAvailable)
        switchAllDay = view?.findViewById(R.id.switchAllDay)
        switchAllDayHint = view?.findViewById(R.id.switchAllDayHint)

        activity?.also {
            viewModel = ViewModelProviders.of(it).get(HoursViewModel::class.java)
            // A null day is skipped. Setting isChecked triggers the switch listeners when the
            // state actually changes, and those listeners write the flags back to the view model.
            viewModel?.selectedDay?.observe(this, Observer { day ->
                day?.also {
                    switchAvailable?.isChecked = day.isAvailable
                    switchAllDay?.isChecked = day.isAllDay
                    // journalBegins and journalEnds are treated as epoch millis and shown as
                    // HH:mm.
                    startTimeValue?.text = timeFormat.format(day.journalBegins.toLong())
                    endTimeValue?.text = timeFormat.format(day.journalEnds.toLong())
                    // These explicit calls update visibility even when neither switch changed
                    // state, because in that case no listener fires.
                    updateAllDay(isAvailable = switchAvailable?.isChecked)
                    updateTimeRange(isAllDay = switchAllDay?.isChecked)
                }
            })
            viewModel?.startHour?.observe(this, Observer { startHour ->
                startTimeValue?.text = timeFormat.format(startHour.toLong())
            })
            viewModel?.endHour?.observe(this, Observer { endHour ->
                val sdf = SimpleDateFormat("HH:mm", Locale.US)
                // A separate formatter with the same pattern as timeFormat.
                endTimeValue?.text = sdf.format(endHour.toLong())
            })
            // Each error is shown as a toast, using the activity as the context.
            viewModel?.errors?.observe(this, ErrorToastObserver(it))
        }

        initAvailableSwitch()
        initAllDaySwitch()
        initStartTimeViews()
        initEndTimeViews()
    }

    class ErrorToastObserver(private val context: FragmentActivity) : Observer<ValueHolder<String>> {
        override fun onChanged(err: ValueHolder<String>) {
            Toast.makeText(context, err.value, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This clears the selected day in the shared view model. The observer above ignores null,
        // so the screen keeps its current values.
        viewModel?.selectedDay?.setValue(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A null value leaves the all-day controls as they are. In every case the time rows then
     * follow the all-day switch's current state, even when that switch is hidden.
     */
    private fun updateAllDay(isAvailable: Boolean?) {
        if (isAvailable == true) {
            switchAllDay?.makeVisible()
            switchAllDayHint?.makeVisible()
        } else if (isAvailable == false) {
            switchAllDay?.makeGone()
            switchAllDayHint?.makeGone()
        }
        updateTimeRange(switchAllDay?.isChecked)
    }

    /**
     * A null value leaves the time rows unchanged. Only true or false changes their visibility.
     */
    private fun updateTimeRange(isAllDay: Boolean?) {
        if (isAllDay == true) {
            startTimeHint?.makeGone()
            endTimeHint?.makeGone()
            startTimeValue?.makeGone()
            endTimeValue?.makeGone()
        } else if (isAllDay == false) {

            startTimeHint?.makeVisible()
            endTimeHint?.makeVisible()
            startTimeValue?.makeVisible()
            endTimeValue?.makeVisible()
        }
    }

    companion object
}
