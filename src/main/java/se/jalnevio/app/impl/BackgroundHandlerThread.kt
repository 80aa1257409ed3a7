/*
 * Runs submitted work on this thread's looper through one Handler that is made on the first call
 * and then reused, so start() must be called before the first call.
 */
package se.jalnevio.app.impl

import android.os.Handler
import android.os.HandlerThread

import se.jalnevio.app.BackgroundQueueInterface

class BackgroundHandlerThread(name: String): HandlerThread(name), BackgroundQueueInterface {
    private var handler: Handler? = null

    override fun runInBackground(runnable: Runnable) {
        if (handler == null) {
            this.handler = Handler(looper)
        }
        handler?.post(runnable)
    }

}
