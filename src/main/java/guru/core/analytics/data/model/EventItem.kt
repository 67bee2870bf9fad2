package guru.core.analytics.data.model

/**
 * An event as the app logs it; EventInfoStore.deriveEvent turns it into a stored row.
 */
data class EventItem(
    val eventName: String,
    val itemCategory: String? = null,
    val itemName: String? = null,
    val value: Long? = null,
    val eventValue: Map<String, Any>? = null,
)
