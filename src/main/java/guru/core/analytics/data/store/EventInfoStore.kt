/*
 * Stamps events with shared context. SESSION is a fresh UUID per process, initialize captures
 * package, version, OS and model once, and setId adds named ids. deriveEvent snapshots both into
 * an Event, serializes it with Gson and wraps it in an EventEntity row ready to store. An event
 * derived before initialize carries null info.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * What every event carries: this process's session, the device and app info and the ids that the
 * app hands in.
 */
object EventInfoStore {
    val SESSION: String = UUID.randomUUID().toString()

    private val ids = ConcurrentHashMap<String, String>()

    @Volatile
    private var info: Map<String, String>? = null

    @Synchronized
    fun initialize(context: Context) {
        // Repeat calls return here, so only the first context is ever used.
        if (info != null) return
        val packageName = context.packageName
        // A missing package or a null versionName ends as an empty version through orEmpty below.
        val version = runCatching {
            context.packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull()
        val deviceInfo = mapOf(
            "appId" to packageName,
            "version" to version.orEmpty(),
            "osVersion" to Build.VERSION.RELEASE.orEmpty(),
            "model" to Build.MODEL.orEmpty()
        )
        info = deviceInfo
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
    }

    fun getId(name: String): String? = ids[name]

    fun setId(name: String, id: String) {
        ids[name] = id
    }

    /**
     * The id starts with the event's epoch milliseconds, so ids order by time.
     */
    fun deriveEvent(item: EventItem, importance: Int): EventEntity {
        val at = DateTimeUtils.eventAt()
        val eventId = UUID.randomUUID().toString()
        val params = HashMap<String, Any>()
        item.itemCategory?.let { params["item_category"] = ParamValue(s = it) }
        item.itemName?.let { params["item_name"] = ParamValue(s = it) }
        item.value?.let { params["value"] = ParamValue(i = it) }
        // Floats and Doubles become d, other Numbers become i through toLong, and anything else
        // becomes its toString: 2.5f gives d=2.5, 7 gives i=7, true gives s="true". These run
        // last, so an eventValue key overrides a built-in key of the same name.
        item.eventValue?.forEach { (key, value) ->
            params[key] = when (value) {
                is Float, is Double -> ParamValue(d = (value as Number).toDouble())
                is Number -> ParamValue(i = value.toLong())
                else -> ParamValue(s = value.toString())
            }
        }
        // HashMap(ids) copies the ids, so a later setId does not change this event.
        val event = Event(at, item.eventName, info, params, HashMap(ids), eventId)
        // Status 0 marks a row that no upload pass has taken yet. An at of 1000 and a UUID u give
        // the id 1000_u.
        return EventEntity(
            id = "${at}_$eventId",
            session = SESSION,
            json = GsonUtil.gson.toJson(event),
            ext = "",
            priority = importance,
            status = 0,
            at = at,
            event = item.eventName,
            version = 0,
        )
    }
}
