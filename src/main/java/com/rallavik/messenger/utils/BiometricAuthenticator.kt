/*
 * Requests user authentication two ways at once: through FingerprintManagerCompat and through a
 * BiometricPrompt dialog. Both paths report to the same caller-supplied listener. The prompt's
 * callbacks cancel the pending fingerprint request through the shared fingerprintCancellation
 * field.
 */
package com.rallavik.messenger.utils

import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton

object BiometricAuthenticator
{

    interface AuthenticationListener {
        fun onSuccess()
        fun onError()
    }


    // Passes fingerprint errors and successes straight to the listener and leaves the
    // BiometricPrompt untouched.
    private class FingerprintAuthCallback(val listener: AuthenticationListener) : FingerprintManagerCompat.AuthenticationCallback() {

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
            super.onAuthenticationError(errorCode, errString)

            listener.onError()
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            super.onAuthenticationSucceeded(result)
            listener.onSuccess()
        }
    }

    // Success and errors reach the listener. Failed attempts are not forwarded.
    private class BiometricAuthCallback(val listener : AuthenticationListener) : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // This stops the parallel fingerprint request started in authenticate2.
            fingerprintCancellation?.cancel()
            listener.onError()
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            fingerprintCancellation?.cancel()
            listener.onSuccess()
        }
    }



    // This holds only the signal from the most recent authenticate2 call. Each new call replaces
    // it.
    private var fingerprintCancellation: CancellationSignal? = null

    fun authenticate2(activity: FragmentActivity, listener: AuthenticationListener)
    {
        val manager = FingerprintManagerCompat.from(activity.applicationContext)
        val cancellationSignal = CancellationSignal()
        fingerprintCancellation = cancellationSignal
        // Passing null for the crypto object and the handler requests plain authentication, with
        // no key bound to the result.
        manager.authenticate(null, 0,
                cancellationSignal, FingerprintAuthCallback(listener), null)

        // The callbacks run on the application's main looper.
        val prompt : BiometricPrompt = BiometricPrompt(activity, HandlerExecutor(ApplicationSingleton.getInstance().mainLooper), BiometricAuthCallback(listener))
        val promptInfo : BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.ConfirmFingerprintToContinue))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build()

        prompt.authenticate(promptInfo)
    }


}
