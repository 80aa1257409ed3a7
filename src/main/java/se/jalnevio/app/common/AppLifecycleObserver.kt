/*
 * Forwards the start and stop events of whatever lifecycle this observer is added to into the
 * application's onEnterForeground and onEnterBackground callbacks.
 */
package se.jalnevio.app.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import se.jalnevio.app.JalnevioApplication

class AppLifecycleObserver(private val app:JalnevioApplication) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        app.onEnterForeground()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        app.onEnterBackground()
    }
}
