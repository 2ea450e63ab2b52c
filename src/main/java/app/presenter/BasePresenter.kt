package app.presenter

/**
 * Holds the view a presenter drives between attachView and detachView; getView is null outside.
 */
abstract class BasePresenter<V> {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun getView(): V? = view
}
