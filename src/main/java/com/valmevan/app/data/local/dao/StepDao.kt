/*
 * Room data access for the step_entries table: observable and one-shot lookups by date, a summed
 * range and an insert that overwrites on conflict. Dates are passed as strings and compared as
 * text.
 */
package com.valmevan.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valmevan.app.data.local.entity.StepEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StepDao {
    @Query("SELECT * FROM step_entries ORDER BY date DESC")
    fun getAllStepsFlow(): Flow<List<StepEntity>>

    @Query("SELECT * FROM step_entries WHERE date = :date")
    suspend fun getStepsForDate(date: String): StepEntity?

    @Query("SELECT * FROM step_entries WHERE date = :date")
    fun getStepsForDateFlow(date: String): Flow<StepEntity?>

    /**
     * SUM yields null when no rows fall in the range, hence the nullable Int.
     */
    @Query("SELECT SUM(steps) FROM step_entries WHERE date BETWEEN :startDate AND :endDate")
    fun getStepsBetweenDatesFlow(startDate: String, endDate: String): Flow<Int?>

    /**
     * A row whose key already exists is replaced, so this one call both adds and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(stepEntity: StepEntity)
}
