/*
 * Room database with a single table of StepEntity rows, handed out as one lazily built instance
 * shared by the whole process.
 */
package com.valmevan.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valmevan.app.data.local.dao.StepDao
import com.valmevan.app.data.local.entity.StepEntity

@Database(entities = [StepEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun stepDao(): StepDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside synchronized stops two threads from building two instances.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "valmevan_database"
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
