/*
 * Provides a single process-wide Room database that holds the events table. It is created once by
 * initialize and then read through instance. initialize must run before instance or eventDao is
 * used, because instance force-unwraps the stored database. The application context is held only
 * through a soft reference and is read only while the database is being built.
 */
package guru.core.analytics.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.model.EventEntity

import java.lang.ref.SoftReference

import timber.log.Timber

@Database(
    entities = [EventEntity::class],
    version = 1,
)
abstract class GuruAnalyticsDatabase : RoomDatabase() {
    companion object {
        private const val dbName = "guru_analytics"
        private lateinit var appContext: SoftReference<Context>
        /**
         * Throws if initialize has not run or if the soft reference was cleared. It is read only
         * inside newInstance.
         */
        private val context: Context
            get() = appContext.get()!!

        @Volatile
        private var INSTANCE: GuruAnalyticsDatabase? = null
        val instance: GuruAnalyticsDatabase
            get() {
                // Throws NullPointerException until initialize has run.
                return INSTANCE!!
            }

        @Synchronized
        fun initialize(context: Context) {
            // Later calls find INSTANCE already set and do nothing, so only the first context is
            // ever used. @Synchronized stops two threads from both building a database.
            if (INSTANCE == null) {
                this.appContext = SoftReference(context.applicationContext)
                INSTANCE = newInstance()
            }
        }

        private fun newInstance(): GuruAnalyticsDatabase {
            return Room.databaseBuilder(
                context,
                GuruAnalyticsDatabase::class.java, dbName
            )
                .addMigrations(*MIGRATIONS)
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        Timber.d("database onCreate")
                        super.onCreate(db)
                    }

                    override fun onOpen(db: SupportSQLiteDatabase) {
                        Timber.d("database onOpen")
                        super.onOpen(db)
                    }
                }).build()
        }
    }

    abstract fun eventDao(): EventDao
}
