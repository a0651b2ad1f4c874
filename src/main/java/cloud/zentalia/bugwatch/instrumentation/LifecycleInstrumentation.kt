/*
 * Turns Activity lifecycle callbacks into breadcrumbs passed to the addBreadcrumb sink, and
 * derives app foreground and background events from one shared resumed counter. start registers
 * this instance with the Application and stop unregisters it, so callbacks arrive only between
 * those calls. Resume and pause adjust the counter in pairs, and save-state and destroy events
 * record nothing.
 */
package cloud.zentalia.bugwatch.instrumentation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.Severity
import java.util.concurrent.atomic.AtomicInteger

/**
 * Records an `INFO` [Breadcrumb] for every `Activity` lifecycle transition, plus
 * synthetic `app.foreground` / `app.background` crumbs when the reference-counted
 * resumed count crosses 0→1 / 1→0 respectively.
 *
 * Works off `Application.ActivityLifecycleCallbacks`; all failures while recording
 * are swallowed so instrumentation never breaks the host app.
 */
internal class LifecycleInstrumentation(
    private val application: Application,
    private val addBreadcrumb: (Breadcrumb) -> Unit,
    private val log: (String) -> Unit = {},
) : Application.ActivityLifecycleCallbacks {
    // Counts activities between resume and pause, for example A resumes 0→1 (foreground), B
    // resumes 1→2, A pauses 2→1 (no crumb), B pauses 1→0 (background).
    private val resumedCount = AtomicInteger(0)

    // The log line runs only if registration did not throw, and any failure is discarded by
    // runCatching.
    fun start() {
        runCatching {
            application.registerActivityLifecycleCallbacks(this)
            log("lifecycle breadcrumbs armed")
        }
    }

    fun stop() {
        runCatching {
            application.unregisterActivityLifecycleCallbacks(this)
            log("lifecycle breadcrumbs disarmed")
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        crumb(activity, STATE_CREATED)
    }

    override fun onActivityStarted(activity: Activity) {
        crumb(activity, STATE_STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        crumb(activity, STATE_RESUMED)
        // getAndIncrement returns the old value, so only the step up from zero emits the
        // foreground crumb.
        if (resumedCount.getAndIncrement() == 0) appCrumb(APP_FOREGROUND)
    }

    override fun onActivityPaused(activity: Activity) {
        crumb(activity, STATE_PAUSED)
        // decrementAndGet returns the new value, so only the step down to zero emits the
        // background crumb.
        if (resumedCount.decrementAndGet() == 0) appCrumb(APP_BACKGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        crumb(activity, STATE_STOPPED)
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) = Unit

    // Destroy is deliberately ignored, because the counter already settled when the activity
    // paused.
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun crumb(
        activity: Activity,
        state: String,
    ) {
        // Wrapping the whole step means a throwing name lookup or breadcrumb sink never reaches
        // the lifecycle dispatcher.
        runCatching {
            // Fall back to a generic name when the class name is unavailable or empty (e.g. anonymous classes).
            val name =
                runCatching { activity.javaClass.simpleName }
                    .getOrNull()
                    ?.takeIf(String::isNotEmpty) ?: UNKNOWN_ACTIVITY
            // The message joins name and state, such as "MainActivity resumed", and the same two
            // values go into data as separate keys.
            addBreadcrumb(
                Breadcrumb(
                    category = CATEGORY_LIFECYCLE,
                    type = "navigation",
                    severity = Severity.INFO,
                    message = "$name $state",
                    data = mapOf("activity" to name, "state" to state),
                ),
            )
        }
    }

    private fun appCrumb(event: String) {
        runCatching {
            addBreadcrumb(
                Breadcrumb(
                    category = CATEGORY_APP,
                    type = "navigation",
                    severity = Severity.INFO,
                    message = event,
                    data = mapOf("event" to event),
                ),
            )
        }
    }

    companion object {
        const val CATEGORY_LIFECYCLE = "ui.lifecycle"
        const val CATEGORY_APP = "app.lifecycle"

        const val STATE_CREATED = "created"
        const val STATE_STARTED = "started"
        const val STATE_RESUMED = "resumed"
        const val STATE_PAUSED = "paused"
        const val STATE_STOPPED = "stopped"
        const val APP_FOREGROUND = "app.foreground"
        const val APP_BACKGROUND = "app.background"

        private const val UNKNOWN_ACTIVITY = "Activity"
    }
}
