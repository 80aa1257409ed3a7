/*
 * Contract for a queue that is started, stopped and handed Runnable work.
 */
package se.jalnevio.app

interface BackgroundQueueInterface {
    fun start()
    fun stop()
    fun runInBackground(runnable: Runnable)
}
