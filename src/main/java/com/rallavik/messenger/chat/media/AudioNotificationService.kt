/*
 * Shows a foreground notification with a progress bar and pause button for the AudioController
 * player, running as a JobService. onStartJob builds the RemoteViews and notification, stores them
 * in companion state and posts progressRunnable, which then polls every 500 ms through
 * updateProgress and re-notifies. The companion fields are lateinit, so onStartJob must run before
 * updateProgress reads them. The button and the notification body both broadcast to
 * AudioIntentReceiver, which pauses playback and stops the polling.
 */
package com.rallavik.messenger.chat.media

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.utils.JobSchedulerHelper

class AudioNotificationService: JobService() {

    companion object {
        private var progressPercent: Int = 0
        private var duration: Int = 0
        lateinit var notificationLayout: RemoteViews
        lateinit var notification: Notification
        lateinit var mNotificationManager: NotificationManager
        val handler = Handler()
        val progressRunnable = Runnable { updateProgress() }

        // Refreshes the notification's progress bar and reschedules itself until playback reaches the end
        private fun updateProgress() {
            duration = AudioController.player?.duration?:0
            // A zero duration, including a missing player, skips both the division and the
            // reschedule, so polling simply stops.
            if(duration > 0) {
                // Integer division truncates, for example position 30000 and duration 120000 give
                // 3000000 / 120000 = 25.
                progressPercent = ((AudioController.player?.currentPosition?:0) * 100) / duration

                if(progressPercent < 100) {
                    handler.postDelayed(progressRunnable, 500)
                } else {
                    // At 100 percent the job with id 4 is cancelled and pending callbacks are
                    // dropped, yet the full bar is still drawn below.
                    JobSchedulerHelper.instance.cancelJob(4)
                    handler.removeCallbacks(progressRunnable)
                }
                notificationLayout.setProgressBar(R.id.audio_progress_notification, 100, progressPercent, false)
                // Id 289 matches startForeground, so this replaces the foreground notification
                // instead of adding a second one.
                mNotificationManager.notify(289, notification)
            }
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        duration = AudioController.player?.duration?:0
        if (duration > 0)
            progressPercent = ((AudioController.player?.currentPosition?:0)*100)/duration

        val pendingIntent: PendingIntent
        val stopIntent = Intent(ApplicationSingleton.getInstance().getApplicationContext(), AudioIntentReceiver::class.java)
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The fixed request code with FLAG_UPDATE_CURRENT keeps one PendingIntent across restarts.
        pendingIntent = PendingIntent.getBroadcast(ApplicationSingleton.getInstance().getApplicationContext(), 234324243, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        notificationLayout = RemoteViews(ApplicationSingleton.getInstance().getPackageName(), R.layout.layout_audio_notification)
        notificationLayout.setOnClickPendingIntent(R.id.button_pause, pendingIntent)
        notificationLayout.setProgressBar(R.id.audio_progress_notification, 100, progressPercent, false)

        val builder = NotificationCompat.Builder(ApplicationSingleton.getInstance(), "audios")
                .setContentTitle("Rallavik-chat audio")
                .setCustomContentView(notificationLayout)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_notification)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)


        notification = builder.build()
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        startForeground(289, notification)

        handler.postDelayed(progressRunnable, 500)

        // Returning true keeps the job active while the handler loop continues.
        return true
    }

    /**
     * Returning true asks the scheduler to reschedule the job if the system stops it.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }

    class AudioIntentReceiver : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            AudioController.pausePlayback()
            JobSchedulerHelper.instance.cancelJob(4)
            // Removing the callback here ends polling mid-playback; without it the bar would keep
            // refreshing after pausing.
            handler.removeCallbacks(progressRunnable)
        }
    }

}
