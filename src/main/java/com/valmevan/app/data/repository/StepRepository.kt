/*
 * Wraps the step DAO so that callers can add steps to a date's running total and watch step counts
 * as flows.
 */
package com.valmevan.app.data.repository

import com.valmevan.app.data.local.dao.StepDao
import com.valmevan.app.data.local.entity.StepEntity
import kotlinx.coroutines.flow.Flow

class StepRepository(private val stepDao: StepDao) {
    
    /**
     * Adds to the date's stored count instead of overwriting it: a missing row counts as 0, so 300
     * stored plus 200 new writes 500.
     */
    suspend fun addStepsForDate(date: String, newSteps: Int) {
        val current = stepDao.getStepsForDate(date)?.steps ?: 0
        val updated = StepEntity(date, current + newSteps)
        stepDao.insertOrUpdate(updated)
    }

    fun getStepsForDateFlow(date: String): Flow<StepEntity?> = stepDao.getStepsForDateFlow(date)

    fun getStepsBetweenDatesFlow(startDate: String, endDate: String): Flow<Int?> = 
        stepDao.getStepsBetweenDatesFlow(startDate, endDate)

    fun getAllStepsFlow(): Flow<List<StepEntity>> = stepDao.getAllStepsFlow()
}
