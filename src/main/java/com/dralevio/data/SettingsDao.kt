/*
 * Key-value access to settings: get yields null for an absent key, and set overwrites the existing
 * row on conflict.
 */
package com.dralevio.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SettingsDao {
    @Query("SELECT value FROM settings WHERE key = :key")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun set(settings: Settings)
}
