/*
 * On each tick, posts a step to the activity's handler that shows the elapsed recording time and
 * counts up one second. Once the count passes the audio limit from preferences, the step also ends
 * recording.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.widget.TextView
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.preferences.GeneralPreferences
import java.text.SimpleDateFormat
import java.util.TimerTask

class RecordingTimerTask(private val activity: ChatActivity, private val format: SimpleDateFormat) : TimerTask() {
    inner class TimerTextUpdater : Runnable {
        override fun run() {
            // The counter holds seconds, so it is multiplied by 1000 for the millisecond-based
            // formatter.
            activity.findViewById<TextView?>(ViewIds.timeText)?.text = format.format(activity.recordingSeconds * 1000)
            // With a limit of 60, the lock-done state is set once the counter reaches 61, after 61
            // seconds have been shown.
            if (activity.recordingSeconds >= GeneralPreferences.getAudioPreference() + 1) {
                activity.isSelectionEnabled = false
                activity.updateRecordingState(ChatActivity.LockStatus.STATUS_LOCK_DONE)
            }
            activity.recordingSeconds++
        }
    }

    override fun run() {
        // java.util.Timer runs tasks on its own thread, so the view work is handed to the
        // activity's handler.
        activity.handler.post(TimerTextUpdater())
    }
}
