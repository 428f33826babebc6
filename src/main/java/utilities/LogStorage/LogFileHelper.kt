/*
 * Stores one reading array per call as a Log row in a lazily built Room database named Logs. save
 * maps fixed array positions onto Log fields, stamps the current time, then inserts through
 * LogDAO.
 */
package utilities.LogStorage

import android.content.Context
import androidx.room.Room
import java.util.ArrayList
import java.util.Calendar
import models.Sensors

class LogFileHelper {
    companion object {

        private var db: LogDatabase? = null

        /**
         * Built once and reused; the context is only used on the first call. Synchronized, so
         * threads saving at once share one database.
         */
        @Synchronized
        private fun getDatabase(applicationContext: Context): LogDatabase {
            if (db == null) {
                db = Room.databaseBuilder(
                    applicationContext,
                    LogDatabase::class.java, "Logs"
                ).build()
            }
            return db!!
        }

        /**
         * data needs at least ten elements, or indexing throws. Room throws when an insert runs on
         * the main thread unless the builder allows it, and getDatabase does not, so call this
         * from a background thread.
         */
        public fun save(context: Context, data: ArrayList<Double>, sensor: Sensors) {
            val log = Log(sensor.name)
            // toInt truncates toward zero: 2.9 becomes 2.
            log.timeOffset = data[0].toInt()
            log.tempRaw0 = data[1].toFloat()
            log.tempRaw1 = data[2].toFloat()
            log.tempRaw2 = data[3].toFloat()
            log.tempRaw3 = data[4].toFloat()
            log.tempRaw4 = data[5].toFloat()
            log.coreTemperature = data[7].toFloat()
            log.position = data[8].toFloat()
            log.ambientTemperature = data[9].toFloat()
            log.date = Calendar.getInstance().time

            val dao = getDatabase(context).logDao()
            dao.insertAll(
                log
            )
        }
    }
}
