/*
 * Date-keyed reads and writes on usage_log, plus an earnings total and a newest-first listing.
 */
package com.dralevio.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UsageLogDao {
    @Query("SELECT * FROM usage_log WHERE date = :date")
    suspend fun getByDate(date: String): UsageLog?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(log: UsageLog)

    /**
     * SQL SUM over no rows is NULL, so an empty table gives null here.
     */
    @Query("SELECT SUM(earningsCents) FROM usage_log")
    suspend fun getTotalEarnings(): Int?

    @Query("SELECT * FROM usage_log ORDER BY date DESC")
    suspend fun getAll(): List<UsageLog>

    /**
     * Null when no row has that date.
     */
    @Query("SELECT bytesShared FROM usage_log WHERE date = :date")
    suspend fun getTodayBytes(date: String): Long?

    @Query("SELECT requestsServed FROM usage_log WHERE date = :date")
    suspend fun getTodayRequests(date: String): Int?
}
