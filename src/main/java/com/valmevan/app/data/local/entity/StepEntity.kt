/*
 * Room table row that stores one step count per date string, keyed by that date.
 */
package com.valmevan.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "step_entries")
data class StepEntity(
    @PrimaryKey val date: String,
    val steps: Int
)
