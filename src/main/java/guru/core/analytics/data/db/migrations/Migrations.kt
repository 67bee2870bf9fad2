/*
 * Supplies the array of schema migrations that the database builder registers. The 1-to-2 step
 * defined here only writes a log line and changes no schema.
 */
package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import timber.log.Timber

private val MIGRATION_1_TO_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Timber.d("migrate 1 to 2")
    }
}

// No migration is registered yet
val MIGRATIONS = arrayOf<Migration>()
