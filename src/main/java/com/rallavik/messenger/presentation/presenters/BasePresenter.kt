package com.rallavik.messenger.presentation.presenters

/**
 * Base of the screens' presenters: holds the screen's view between attachView (also written setView) and detachView.
 */
abstract class BasePresenter<V> {
    var view: V? = null
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun setView(view: V) {
        this.view = view
    }

    open fun detachView() {
        view = null
    }
}
