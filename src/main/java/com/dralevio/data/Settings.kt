package com.dralevio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored setting, read back by key through SettingsDao.
 */
@Entity(tableName = "settings")
data class Settings(
    @PrimaryKey val key: String,
    val value: String
)
