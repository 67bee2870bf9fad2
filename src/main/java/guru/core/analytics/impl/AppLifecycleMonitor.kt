/*
 * Relays process-wide lifecycle events to EventHandler and to the foreground helper. Start and
 * pause each send an analytics code. Resume starts FgHelper and pause stops it, with the stop
 * happening before the pause notification. Nothing is observed until initialize is called.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

class AppLifecycleMonitor(context: Context) {
  private val fgHelper by lazy { FgHelper(context) }

  private val eventObserver: LifecycleEventObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> {
        Timber.d("${TAG}_${Lifecycle.Event.ON_START.name}")
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
      }
      Lifecycle.Event.ON_RESUME -> {
        Timber.d("${TAG}_${Lifecycle.Event.ON_RESUME.name}")
        fgHelper.start()
      }
      Lifecycle.Event.ON_PAUSE -> {
        Timber.d("${TAG}_${Lifecycle.Event.ON_PAUSE.name}")
        fgHelper.stop()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
      }
      Lifecycle.Event.ON_STOP -> {
        Timber.d("${TAG}_${Lifecycle.Event.ON_STOP.name}")
      }
      else -> {
      }
    }
  }

  /**
   * FgHelper is created lazily and initialized before the observer is added, so it is ready when
   * the first ON_RESUME arrives.
   */
  fun initialize() {
    fgHelper.ensureInitialized()
    ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
  }

  companion object {
    private const val TAG = "AppLifecycleMonitor"
  }
}
