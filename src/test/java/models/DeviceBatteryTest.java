/*
 * Checks the battery percentages that Device's companion derives from set holder and probe
 * voltages, and the critical flags that go with them. The voltages live in the companion, so each
 * test sets every value it reads.
 */
package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceBatteryTest {

    @Test
    public void holderBatteryIsInterpolatedFromTheChargeTableAndCriticalAtFifteenPercent() {
        // 3950 gives 76 percent and is not critical; 3541 gives 15 and is critical; 4300 reaches
        // 100.
        Device.Companion.setHolderBatteryVoltage(3950);
        assertEquals(76, Device.Companion.getHolderBatteryPercentage());
        assertFalse(Device.Companion.holderBatteryCritical());

        Device.Companion.setHolderBatteryVoltage(3541);
        assertEquals(15, Device.Companion.getHolderBatteryPercentage());
        assertTrue(Device.Companion.holderBatteryCritical());

        Device.Companion.setHolderBatteryVoltage(4300);
        assertEquals(100, Device.Companion.getHolderBatteryPercentage());
    }

    @Test
    public void probeBatteryReadsTheGivenProbe() {
        // Each probe is read from its own voltage: 1505 gives 47 for Sensor1, and 1100 gives 0 for
        // Sensor2, which is then critical.
        Device.Companion.setProbe1BatteryVoltage(1505);
        Device.Companion.setProbe2BatteryVoltage(1100);
        assertEquals(47, Device.Companion.getSensorBatteryPercentage(Sensors.Sensor1));
        assertEquals(0, Device.Companion.getSensorBatteryPercentage(Sensors.Sensor2));
        assertTrue(Device.Companion.probe2BatteryCritical());
    }
}
