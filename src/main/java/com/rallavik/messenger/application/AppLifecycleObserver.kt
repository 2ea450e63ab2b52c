/*
 * Logs an info message through the imported logger on the create, start and stop events of the
 * lifecycle it is registered with, holding no state and changing nothing.
 */
package com.rallavik.messenger.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.orhanobut.logger.Logger as i_2

class AppLifecycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onAppCreated() {
        i_2.i("App entered Foreground")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        i_2.i("App entered Foreground")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        i_2.i("App entered Background")
    }

}
