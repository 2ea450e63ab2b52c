/*
 * Presenter with no behaviour of its own: on construction it hands itself to the holder through
 * onResult, and start and stop do nothing.
 */
package com.rallavik.messenger.settings.presenter

import com.rallavik.messenger.settings.BackupPresenter as BackupPresenterContract
import com.rallavik.messenger.settings.BackupPresenterHolder

class BackupPresenter(mView : BackupPresenterHolder) : BackupPresenterContract {

    private val view = mView

    init {
        view.onResult(this)
    }

    override fun start() {
    }

    override fun stop() {
    }
}
