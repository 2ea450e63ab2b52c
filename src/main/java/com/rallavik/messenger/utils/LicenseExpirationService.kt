/*
 * Checks the user's license with the server and records the result in local storage. It broadcasts
 * the outcome over EventBus. checkLicense applies a once-a-day limit, which force bypasses, and
 * always posts ExpiredLicense when it gets an answer. checkLicenseStatus posts PaymentAttempt for
 * Warning or Blocked status. As a scheduled job, the service runs checkLicense(false) on a new
 * thread.
 */
package com.rallavik.messenger.utils

import android.app.job.JobParameters
import android.app.job.JobService
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.eventbus.ExpiredLicense
import com.rallavik.messenger.eventbus.PaymentAttempt
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.LicenseResponse
import org.greenrobot.eventbus.EventBus

class LicenseExpirationService : JobService() {

    companion object {

        fun checkLicense(force: Boolean) {
            // Without an active session, nothing is requested and no event is posted.
            if (!ApplicationSingleton.getInstance().isSessionActive())
                return

            val now : Long = System.currentTimeMillis()

            // A request is made when now minus SessionManager's cachedUserId exceeds 86,400,000
            // ms, which is 24 hours, or when force is true.
            if (now - SessionManager.get().cachedUserId > 1000 * 60 * 60 * 24 || force) {
                // store the time when we tried
                ChatDatabase.getUserStorage().setLastUpdateExpiration(now)

                ApiManager.getInstance().getLicenseInfo(LicenseExpirationCallback())
            }
        }

        fun checkLicenseStatus() {
            ApiManager.getInstance().getLicenseInfo(PaymentAttemptCallback())
        }

        private class LicenseExpirationCallback : ApiManager.LoadLicenseCallback {
            override fun onLicenseLoaded(response: LicenseResponse) {
                // The license id and expiration date are taken from the first addon. They are
                // stored only when both are present and convert to numbers.
                response.license?.addons?.get(0)?.licenseId?.toInt()?.let { licenseId ->
                    response.license?.addons?.get(0)?.expirationDate?.toLong()?.let { expirationDate ->
                        ChatDatabase.getUserStorage().updateLicenseExpiration(licenseId, expirationDate)
                    }
                }

                response.license?.addons?.get(0)?.addonLevel?.externalId?.toInt()?.let { addonLevel ->
                    ChatDatabase.getUserStorage().setAddonLevelId(addonLevel)
                }

                // Any status other than Blocked or Active leaves the stored expiration flag
                // unchanged.
                if (response.license ?.licenseStatus ?.description == "Blocked") {
                    ChatDatabase.getUserStorage().setExpirate()
                } else if (response.license ?.licenseStatus ?.description == "Active") {
                    ChatDatabase.getUserStorage().clearExpirate()
                }

                // This is posted after every loaded response and also on failure below, so
                // listeners can re-read the stored state either way.
                EventBus.getDefault().post(ExpiredLicense())
            }

            override fun onDataNotAvailable() {
                EventBus.getDefault().post(ExpiredLicense())
            }

        }

        private class PaymentAttemptCallback : ApiManager.LoadLicenseCallback {
            override fun onLicenseLoaded(response: LicenseResponse) {
                // Warning only notifies. Blocked also marks the license expired and posts
                // ExpiredLicense. Any other status, and a failed request, post nothing.
                if (response.license ?.licenseStatus ?.description == "Warning") {
                    EventBus.getDefault().post(PaymentAttempt(response))
                } else if (response.license ?.licenseStatus ?.description == "Blocked") {
                    ChatDatabase.getUserStorage().setExpirate()
                    EventBus.getDefault().post(PaymentAttempt(response))
                    EventBus.getDefault().post(ExpiredLicense())
                }
            }

            override fun onDataNotAvailable() {

            }

        }
    }


    override fun onStartJob(params: JobParameters): Boolean {
        // The network check runs off the main thread. Returning true tells JobScheduler the work
        // is still in progress.
        Thread(LicenseCheckRunnable).start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true
    }

    private object LicenseCheckRunnable : Runnable
    {
        override fun run() {
            LicenseExpirationService.Companion.checkLicense(false)
        }
    }
}
