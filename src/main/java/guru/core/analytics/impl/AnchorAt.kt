/*
 * Keeps named elapsed-realtime timestamps so intervals between startup milestones can be measured.
 * PREDICTED_LAUNCHED is seeded 2000 ms before the object is first touched.
 */
package guru.core.analytics.impl

import android.os.SystemClock

data object AnchorAt {
  private const val PREDICTED_LAUNCHED = "PREDICTED_LAUNCHED"
  const val SDK_INIT = "SDK_INIT"
  const val SDK_INIT_COMPLETED = "SDK_INIT_COMPLETED"
  const val SESSION_START = "SESSION_START"

  private val anchorAtMap = mutableMapOf<String, Long>(PREDICTED_LAUNCHED to SystemClock.elapsedRealtime() - 2000)

  fun recordAt(name: String) {
    anchorAtMap[name] = SystemClock.elapsedRealtime()
  }

  /**
   * A missing anchor counts as now. If end is absent, the result is the time since begin. If both
   * are absent, the result is 0.
   */
  fun diffAt(begin: String, end: String): Long {
    val now = SystemClock.elapsedRealtime()
    return (anchorAtMap[end] ?: now) - (anchorAtMap[begin] ?: now)
  }

  fun elapsedAt(name: String): Long {
    val now = SystemClock.elapsedRealtime()
    return now - (anchorAtMap[name] ?: now)
  }
}
