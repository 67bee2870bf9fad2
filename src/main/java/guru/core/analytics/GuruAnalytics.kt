/*
 * The public entry point: INSTANCE builds the one GuruAnalyticsImpl on first access, and
 * forceUpload wakes the running upload engine.
 */
package guru.core.analytics

import guru.core.analytics.impl.GuruAnalyticsImpl

abstract class GuruAnalytics {
    companion object {
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }

    abstract fun isDebug(): Boolean

    /**
     * Triggers an upload pass of the engine that runs in this process; false when none runs.
     */
    abstract fun forceUpload(scene: String): Boolean
}
