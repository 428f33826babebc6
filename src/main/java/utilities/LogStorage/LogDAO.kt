/*
 * Room access to Log rows: all rows for one sensor name, insert, and delete by primary key.
 */
package utilities.LogStorage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogDAO {

    @Query("SELECT * FROM log where sensor = :key")
    public fun get(key: String): List<Log>

    @Insert
    public fun insertAll(vararg logs: Log)

    @Delete
    public fun delete(log: Log)
}
