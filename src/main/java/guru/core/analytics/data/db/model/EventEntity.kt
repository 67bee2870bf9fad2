/*
 * Defines the Room row of the events table that the DAO queues for upload. id is the text primary
 * key, and the expiry delete compares its first ten characters. status holds 0 (waiting) or 1
 * (uploading), and the indices cover queries by event, priority, at and version.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "events",
    indices = [
        Index(value = ["at"]),
        Index(value = ["event"]),
        Index(value = ["priority", "at"]),
        Index(value = ["priority", "event"]),
        Index(value = ["event", "version"]),
        Index(value = ["event", "priority"]),
    ]
)
data class EventEntity(
    @PrimaryKey @NonNull val id: String,
    val session: String,
    var json: String,
    val ext: String,
    val priority: Int,
    val status: Int,
    val at: Long,
    val event: String,
    val version: Int,
)
