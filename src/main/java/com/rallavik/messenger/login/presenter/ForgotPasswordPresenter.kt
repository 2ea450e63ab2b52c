/*
 * Checks an address typed for a password reset and, only when it passes, sends a reset request
 * through ApiManager. Each outcome goes back to the attached view, either as hidden loading plus
 * an error message or as loading shown on success.
 */
package com.rallavik.messenger.login.presenter

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.settings.view.SettingsCallbacks
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.requests.RequestForgotPassword
import com.rallavik.messenger.presentation.presenters.BasePresenter
import java.util.regex.Pattern

class ForgotPasswordPresenter : BasePresenter<SettingsCallbacks>() {

    private fun isValidEmail(email: String): Boolean {
        val expression = "^[a-zA-Z0-9.+_-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    fun requestPasswordReset(email: String) {
        // Empty or malformed addresses never reach the API; the view gets the invalid-email string
        // instead.
        if (!email.isEmpty() && email != "" && isValidEmail(email)) {
            ApiManager.getInstance().forgotPassword(RequestForgotPassword(email), object : ApiManager.ForgotPasswordCallback {
                override fun onFailed(message: String?) {
                    view?.hideLoading()
                    if (message != null) {
                        // The server text is appended straight after the localized prefix.
                        view?.showError(ApplicationSingleton.getInstance().getString(R.string.login_message_send_email_error) + message)
                    } else {
                        val errorMessage = ApplicationSingleton.getInstance().getString(R.string.login_message_send_email_error)
                        view?.showError(errorMessage)
                    }
                }

                override fun onSuccess() {
                    view?.hideLoading()
                    view?.showLoading()
                }
            })
        } else {
            view?.hideLoading()
            val errorMessage = ApplicationSingleton.getInstance().getString(R.string.ForgotPasswordInvalidEmail)
            view?.showError(errorMessage)
        }
    }
}
