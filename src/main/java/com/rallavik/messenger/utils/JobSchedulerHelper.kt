/*
 * Wraps Android JobScheduler and service starts for the app's background work. Each scheduled job
 * has a fixed id: 1 for NetworkStateService, 2 for LicenseExpirationService and 4 for
 * AudioNotificationService, and cancelJob takes the same ids. The license and audio schedulers
 * first look for a pending job with their id and schedule only when none exists. The network
 * scheduler schedules without checking. Service starts use whichever API the running Android
 * version allows.
 */
package com.rallavik.messenger.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.media.AudioNotificationService
import com.rallavik.messenger.network.NetworkStateService
import com.rallavik.messenger.voip.VoiceCallService
import org.json.JSONException
import org.json.JSONObject

object JobSchedulerHelper {
    /** The object itself, under the name callers use. */
    val instance: JobSchedulerHelper
        get() = this

    fun scheduleLicenseJob(context: Context) {
        val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        var hasJob = false
        // JobScheduler.getPendingJob exists only from API 24 (N), so older versions scan every
        // pending job for id 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (jobInfo in jobScheduler.allPendingJobs) {
                if (jobInfo.id == 2) {
                    hasJob = true
                    break
                }
            }
        } else {
            if (jobScheduler.getPendingJob(2) != null) {
                hasJob = true
            }
        }
        // Skipping when a job is already pending leaves the existing daily schedule in place
        // instead of replacing it.
        if (!hasJob) {
            jobScheduler.schedule(
                JobInfo.Builder(2, ComponentName(context.packageName, LicenseExpirationService::class.java.name))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    // One day in milliseconds.
                    .setPeriodic(86400000L)
                    .build()
            )
        }
    }

    fun startVideoCompressorService(context: Context) {
        // From API 26 (O) background service starts are restricted, so startForegroundService is
        // used, and the service must then call startForeground promptly; earlier versions go
        // through VideoCompressorService.enqueue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            VideoCompressorService.enqueue(context, Intent())
        } else {
            context.startForegroundService(Intent(context, VideoCompressorService::class.java))
        }
    }

    fun startVoiceCall(remoteJid: String) {
        // If put fails, the service still starts and receives an empty JSON object.
        val jsonParamsObject = JSONObject()
        try {
            jsonParamsObject.put("remoteJid", remoteJid)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val intent = Intent(ApplicationSingleton.getInstance(), VoiceCallService::class.java)
        // All call parameters travel as one JSON string under the parameters_notification extra.
        intent.putExtra("parameters_notification", jsonParamsObject.toString())
        ApplicationSingleton.getInstance().startService(intent)

    }


    fun cancelAllJobs(context: Context) {
        // Uses the application's scheduler rather than the context argument, and cancels every job
        // the app has scheduled.
        val jobScheduler: JobScheduler = ApplicationSingleton.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancelAll()
    }

    fun scheduleAudioJob(context: Context) {
        val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        var hasJob = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (jobInfo in jobScheduler.allPendingJobs) {
                if (jobInfo.id == 4) {
                    hasJob = true
                    break
                }
            }
        } else {
            if (jobScheduler.getPendingJob(4) != null) {
                hasJob = true
            }
        }
        if (!hasJob) {
            // Unlike the license job this one is not periodic, so once it has run it is no longer
            // pending and a later call schedules it again.
            jobScheduler.schedule(JobInfo.Builder(4, ComponentName(context.packageName, AudioNotificationService::class.java.name)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
        }
    }

    fun scheduleNetworkJob(context: Context) {
        // JobScheduler exists from API 21 (LOLLIPOP), so nothing is scheduled below that. schedule
        // replaces any job already using id 1, so no pending check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(JobInfo.Builder(1, ComponentName(context.packageName, NetworkStateService::class.java.name)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
        }
    }

    fun cancelJob(jobId: Int) {
        // Job 4 also drives progressRunnable on AudioNotificationService.handler; removing it
        // stops those updates even when no job with id 4 is pending.
        if (jobId == 4) {
            AudioNotificationService.handler.removeCallbacks(AudioNotificationService.progressRunnable)
        }
        val jobScheduler: JobScheduler = ApplicationSingleton.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Uses the same API-level split as the schedulers: cancel is called only when a pending
        // job with jobId is found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (jobInfo in jobScheduler.allPendingJobs) {
                if (jobInfo.id == jobId) {
                    jobScheduler.cancel(jobId)
                    return
                }
            }
        } else if (jobScheduler.getPendingJob(jobId) != null) {
            jobScheduler.cancel(jobId)
        }
    }
}
