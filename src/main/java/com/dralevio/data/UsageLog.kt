/*
 * Row of usage_log holding bytes, requests and earnings in cents under a date string; an id of 0
 * means auto-generate.
 */
package com.dralevio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "usage_log")
data class UsageLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val bytesShared: Long,
    val requestsServed: Int,
    val earningsCents: Int
)
