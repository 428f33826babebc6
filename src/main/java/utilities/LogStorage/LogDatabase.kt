/*
 * Room database for the Log table at schema version 1, using Converters for Date.
 */
package utilities.LogStorage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Log::class], version = 1)
@TypeConverters(Converters::class)
abstract class LogDatabase : RoomDatabase() {
    abstract fun logDao(): LogDAO
}
