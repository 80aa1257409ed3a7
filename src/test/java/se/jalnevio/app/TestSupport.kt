package se.jalnevio.app

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the work that JobIntentService.enqueueWork hands to the JobScheduler. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queued.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        val queued = CopyOnWriteArrayList<Pair<JobInfo, JobWorkItem>>()
    }
}

/** Runs the queued work as the OS would: the job's service is created and handed each intent. */
fun runQueuedWork() {
    while (RecordingJobScheduler.queued.isNotEmpty()) {
        val (job, work) = RecordingJobScheduler.queued.removeAt(0)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create()
        service.get().javaClass.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service.get(), work.intent)
        service.destroy()
    }
}

/** Waits for work on other threads, running what they post to the main looper meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in 10 s")
}

/**
 * Starts CardActivity as Android does: the first instance asks for the card's orientation and the
 * OS recreates it in that orientation (Robolectric's activities don't read it from the manifest).
 */
fun startCard(intent: Intent): CardActivity {
    val first = Robolectric.buildActivity(CardActivity::class.java, intent).setup().get()
    val card = Robolectric.buildActivity(CardActivity::class.java, intent)
        .apply { get().requestedOrientation = first.requestedOrientation }.setup().get()
    ShadowLooper.idleMainLooper()
    return card
}

/** The application that Robolectric created from the manifest for the running test. */
val app: JalnevioApplication get() = RuntimeEnvironment.getApplication() as JalnevioApplication
