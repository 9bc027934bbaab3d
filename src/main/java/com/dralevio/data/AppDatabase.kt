/*
 * Room database over the Settings and UsageLog tables, exposing one DAO per table and caching a
 * single instance that get builds on its first call and returns after that.
 */
package com.dralevio.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Settings::class, UsageLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun settingsDao(): SettingsDao
    abstract fun usageLogDao(): UsageLogDao

    companion object {
        @Volatile private var instance: AppDatabase? = null
        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // Built from the application context, so the cached instance keeps no reference to
                // an activity.
                Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "proxypool.db"
                ).build().also { instance = it }
            }
        }
    }
}
