/*
 * Lazy initializer function that builds a new ForwardMessagePresenter each time it is invoked.
 */
package com.rallavik.messenger.chat.presentation.activities

import com.rallavik.messenger.chat.presentation.presenters.ForwardMessagePresenter

internal object PresenterFactory : Function0<ForwardMessagePresenter> {
    override fun invoke(): ForwardMessagePresenter {
        return ForwardMessagePresenter()
    }

}
