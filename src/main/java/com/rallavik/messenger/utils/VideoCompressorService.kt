/*
 * Runs pending video compression in the foreground with an ongoing notification. The notification
 * is posted on the video_compression channel and shows an indeterminate progress bar. Work reaches
 * the service through enqueue or a direct start. Either entry starts the notification and hands
 * compression to VideoSender with a listener that ends the foreground state when compression
 * finishes.
 */
package com.rallavik.messenger.utils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton

class VideoCompressorService : JobIntentService() {

    companion object {

        /**
         * All enqueued work shares this one job id, so it all goes to this one service.
         */
        private val JOB_ID = 3

        fun enqueue(context : Context, work : Intent) {
            enqueueWork(context, VideoCompressorService::class.java, JOB_ID, work)
        }
    }

    interface CompressionListener {
        fun onCompressionFinished()
    }

    private fun startForegroundNotification() {
        val mBuilder : NotificationCompat.Builder = NotificationCompat.Builder(ApplicationSingleton.getInstance(), "video_compression")
                .setContentTitle(ApplicationSingleton.getInstance().getString(R.string.CompressorNotificationTitle))
                .setContentText(ApplicationSingleton.getInstance().getString(R.string.CompressorNotificationMessage))
                .setSmallIcon(R.drawable.icon_notification)

        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        // With indeterminate set to true, the max and progress values are ignored and an animated
        // bar is shown instead.
        mBuilder.setProgress(100, 0, true)

        // Notification id 290 identifies this foreground notification.
        startForeground(290, mBuilder.build())

        registerCompletionListener()
    }

    private fun registerCompletionListener() {
        VideoSender.getInstance().compressPendingVideos(object : CompressionListener {
            override fun onCompressionFinished() {
                // On API 26 and above the whole service stops. Below 26 it only leaves the
                // foreground and removes the notification.
                if (Build.VERSION.SDK_INT >= 26) {
                    stopSelf()
                } else {
                    stopForeground(true)
                }
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        // START_NOT_STICKY means the system will not restart the service if it is killed.
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleWork(intent: Intent) {
        startForegroundNotification()
    }
}
