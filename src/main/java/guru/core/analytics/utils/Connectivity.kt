/*
 * Wraps ConnectivityManager for a one-shot network check and leaves live monitoring to
 * ConnectionStateMonitor. of always passes the application context, so no Activity is kept.
 */
package guru.core.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import guru.core.analytics.impl.ConnectionStateMonitor

class Connectivity private constructor(private val context: Context) {
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val connectionStateMonitor by lazy { ConnectionStateMonitor(context) }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * Registers the network callback; call it once.
     */
    fun bind() {
        connectionStateMonitor.bind()
    }

    companion object {
        fun of(context: Context): Connectivity = Connectivity(context.applicationContext)
    }
}
