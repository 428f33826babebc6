package utilities.LogStorage

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Log(
    val sensor: String,
    var position: Float?,
    var ambientTemperature: Float?,
    var coreTemperature: Float?,
    var tempRaw0: Float?,
    var tempRaw1: Float?,
    var tempRaw2: Float?,
    var tempRaw3: Float?,
    var tempRaw4: Float?,
    var date: Date?,
    var timeOffset: Int?
){
    /**
     * Left at 0 so Room assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Only the sensor name is set; every reading starts as null.
     */
    constructor(sensor: String) : this(sensor, null, null,
        null, null, null, null, null, null, null, null )
}
