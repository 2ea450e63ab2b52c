package com.rallavik.messenger.settings.presenter

import com.rallavik.messenger.settings.BackupPresenterContract
import com.rallavik.messenger.settings.BackupPresenterHolder

class BackupPresenter(mView : BackupPresenterHolder) : BackupPresenterContract {

    private val view = mView

    /**
     * Attaches itself to the holder during construction, and start and stop do nothing.
     */
    init {
        view.attach(this)
    }

    override fun start() {
    }

    override fun stop() {
    }
}
