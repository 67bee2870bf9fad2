/*
 * Wires the process-wide lifecycle owner by hand, so Robolectric tests see app-level start and
 * stop events.
 */
package guru.core.analytics;

import android.content.Context;

/** Does what androidx.lifecycle.ProcessLifecycleInitializer does, minus the androidx.startup check. */
public final class ProcessLifecycleTestSupport {
    private ProcessLifecycleTestSupport() {}

    /**
     * Call this before building activities, because the owner only hears lifecycle callbacks that
     * arrive after it.
     */
    public static void attach(Context context) {
        // both are Kotlin-internal (hidden from Kotlin callers), plain public statics for Java
        androidx.lifecycle.LifecycleDispatcher.init(context);
        androidx.lifecycle.ProcessLifecycleOwner.init$lifecycle_process(context);
    }
}
