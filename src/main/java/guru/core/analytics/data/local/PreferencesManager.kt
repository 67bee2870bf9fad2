/*
 * A process-wide singleton over the guru_analytics SharedPreferences file. getInstance builds it
 * once from the application context, and each property reads or writes one key. Int values tell
 * absent apart from zero by checking contains. Every write uses apply, so reads see it at once
 * while the disk write happens asynchronously.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings and counters that an app writes and a worker in a later process reads. A value reads
 * null until it is written; writing null removes it.
 */
class PreferencesManager private constructor(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app's uid.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("guru_analytics", Context.MODE_PRIVATE)

    var uploadEventBaseUrl: String?
        get() = preferences.getString("upload_event_base_url", null)
        set(value) = preferences.edit().putString("upload_event_base_url", value).apply()

    var uploadIpAddressList: String?
        get() = preferences.getString("upload_ip_address_list", null)
        set(value) = preferences.edit().putString("upload_ip_address_list", value).apply()

    var dnsMode: Int?
        get() = getInt("dns_mode")
        set(value) = putInt("dns_mode", value)

    var eventCountUploaded: Int?
        get() = getInt("event_count_uploaded")
        set(value) = putInt("event_count_uploaded", value)

    var eventCountDeleted: Int?
        get() = getInt("event_count_deleted")
        set(value) = putInt("event_count_deleted", value)

    var eventCountAll: Int?
        get() = getInt("event_count_all")
        set(value) = putInt("event_count_all", value)

    private fun getInt(key: String): Int? =
        if (preferences.contains(key)) preferences.getInt(key, 0) else null

    private fun putInt(key: String, value: Int?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putInt(key, value)
        editor.apply()
    }

    companion object {
        @Volatile
        private var INSTANCE: PreferencesManager? = null

        fun getInstance(context: Context?): PreferencesManager {
            return INSTANCE ?: synchronized(this) {
                // Double-checked locking: the volatile read outside the lock skips synchronization
                // once INSTANCE is set. The first call needs a non-null context; later calls
                // ignore the context and may pass null.
                INSTANCE ?: PreferencesManager(context!!.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
