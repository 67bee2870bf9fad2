/*
 * Process-wide fan-out of analytics codes. Callers register (code, message) callbacks on the
 * lazily built singleton. Each notify call passes the code's integer and an optional message to
 * every registered callback in turn.
 */
package guru.core.analytics.handler

import java.util.concurrent.CopyOnWriteArraySet

import guru.core.analytics.utils.GsonUtil

class EventHandler private constructor() {
    companion object {
        val INSTANCE by lazy { EventHandler() }
    }

    /**
     * The copy-on-write set allows callbacks to be added or removed while a notification is
     * iterating. A callback added twice is stored only once.
     */
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()

    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun notifyEventHandler(code: AnalyticsCode, msg: String? = null) {
        if (listeners.isEmpty()) return
        listeners.forEach {
            it.invoke(code.code, msg)
        }
    }

    fun notifyEventHandler(code: AnalyticsCode, map: Map<String, Any?>?) {
        if (listeners.isEmpty()) return
        // A map is serialized to JSON only when there are listeners. A null or empty map becomes a
        // null message.
        notifyEventHandler(code, if (map.isNullOrEmpty()) null else GsonUtil.gson.toJson(map))
    }

    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }

}
