/*
 * Turns Wi-Fi and cellular network callbacks into a stream of change counts. Each call to bind,
 * onAvailable or onLost increments a BehaviorSubject that starts at 0. Subscribers get the latest
 * count, and counts are dropped under backpressure. The number shows only that something changed,
 * not whether a network is connected.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

class ConnectionStateMonitor(private val context: Context) : ConnectivityManager.NetworkCallback() {
  private val TAG: String = "ConnectionStateMonitor"
  private val networkChangedSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
  private val connectivityManager: ConnectivityManager by lazy {
    context.getSystemService(
      Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager
  }
  private var networkRequest: NetworkRequest? = null

  /**
   * The emitted value is a running counter. For example, bind followed by one onLost gives 0, then
   * 1, then 2.
   */
  private fun networkChanged() {
    val value = networkChangedSubject.value ?: 0
    networkChangedSubject.onNext(value + 1)
  }

  /**
   * The request is built once and reused, but each call registers this callback again.
   */
  fun bind() {
    if (networkRequest == null) {
      networkRequest = NetworkRequest.Builder()
        .addTransportType(TRANSPORT_CELLULAR)
        .addTransportType(TRANSPORT_WIFI)
        .build()
    }
    connectivityManager.registerNetworkCallback(networkRequest!!, this)
    networkChanged()
  }

  fun getNetworkChanged(): Flowable<Int> = networkChangedSubject.toFlowable(BackpressureStrategy.DROP)

  override fun onAvailable(network: Network) {
    super.onAvailable(network)
    networkChanged()
  }

  override fun onLost(network: Network) {
    super.onLost(network)
    networkChanged()
  }

  /**
   * The connectivity service is looked up from the given context. A null context leaves the
   * callback registered.
   */
  fun unbind(context: Context?) {
    (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(this)
  }
}
