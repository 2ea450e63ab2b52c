package com.rallavik.messenger.presentation.presenters

import com.rallavik.messenger.chat.view.ActionView
import com.rallavik.messenger.preferences.GeneralPreferences

/**
 * The lock screen's presenter: when the user turned biometrics on, the screen is asked to offer
 * the biometric prompt beside the passcode pad.
 */
class CallPresenter : BasePresenter<ActionView>() {

    fun refreshView() {
        if (GeneralPreferences.isBiometricsEnabled()) {
            view?.onAction()
        }
    }
}
