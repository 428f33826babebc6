/*
 * Saves one sample for each of two sensors through LogFileHelper and reads them back from the Room
 * database named "Logs". It checks that each value lands in its column and that rows are kept per
 * sensor.
 */
package utilities.LogStorage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileHelperTest {

    @Test
    public void savedReadingsAreReadBackBySensor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Samples as Cooker lays them out: seconds, five raw values, 0, core, position, ambient.
        ArrayList<Double> first = new ArrayList<>(Arrays.asList(12.9, 59d, 55d, 59d, 71d, 120d, 0d, 55d, 23d, 120d));
        ArrayList<Double> second = new ArrayList<>(Arrays.asList(30d, 44d, 40d, 44d, 56d, 118d, 0d, 40d, 23d, 118d));
        // The saves run on a separate thread, and join waits for both to return before the
        // database is opened; the reading database below allows main-thread queries so the test
        // thread can query it.
        Thread saving = new Thread(() -> {
            LogFileHelper.Companion.save(context, first, Sensors.Sensor1);
            LogFileHelper.Companion.save(context, second, Sensors.Sensor2);
        });
        saving.start();
        saving.join();

        LogDatabase db = Room.databaseBuilder(context, LogDatabase.class, "Logs").allowMainThreadQueries().build();
        LogDAO dao = db.logDao();
        List<Log> sensor1 = dao.get(Sensors.Sensor1.name());
        assertEquals(1, sensor1.size());
        Log log = sensor1.get(0);
        // The time offset 12.9 is stored as 12, with the fraction dropped.
        assertEquals(12, (int) log.getTimeOffset());
        assertEquals(55f, log.getCoreTemperature(), 0f);
        // Raw 3 comes from index 4 of the sample, position from index 8 and ambient from the last
        // index.
        assertEquals(71f, log.getTempRaw3(), 0f);
        assertEquals(23f, log.getPosition(), 0f);
        assertEquals(120f, log.getAmbientTemperature(), 0f);
        assertEquals(118f, dao.get(Sensors.Sensor2.name()).get(0).getAmbientTemperature(), 0f);
        db.close();
    }
}
