/*
 * Binds the public API to the service locator's debug flag and to EventSink.
 */
package guru.core.analytics.impl

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.model.GuruAnalyticsAudit
import java.util.concurrent.atomic.AtomicBoolean

internal class GuruAnalyticsImpl : GuruAnalytics() {
    override fun isDebug(): Boolean = ServiceLocator.debug

    override fun forceUpload(scene: String): Boolean {
        // Until engineInitialized is set, the scene is not emitted and the caller gets false.
        if (!GuruAnalyticsAudit.engineInitialized) return false
        EventSink.forceUpload(scene)
        return true
    }

    companion object {
        /**
         * Set once a PersistentTree is planted in this process.
         */
        val timberPlanted = AtomicBoolean(false)
    }
}
