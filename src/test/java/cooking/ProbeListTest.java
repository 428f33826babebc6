/*
 * Robolectric tests of the probe list tab against the Thermometer holder. The first test checks
 * the Bluetooth enable request, the Fahrenheit readings, a live update, and recovery after the
 * holder vanishes and returns. The second checks the battery sheet's percentages and its red text
 * for a critical value. Readings are set in Celsius on the holder and compared with the text the
 * views show.
 */
package cooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import dk.rallara.MainActivity;
import dk.rallara.R;

import host.thermometer.Thermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import utilities.Configuration;
import utilities.Connector;

@RunWith(RobolectricTestRunner.class)
public class ProbeListTest extends HolderTestBase {

    @Test
    public void probeListAsksForBluetoothThenShowsLiveReadingsAndReconnects() {
        Configuration.setCelsius(app, false);
        // The adapter is off at launch, so the activity asks to enable Bluetooth. The test turns
        // it on and answers that same request with RESULT_OK.
        shadowOf(adapter).setEnabled(false);
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT);
        holder.setCore(1, 55).setAmbient(1, 120).setCore(2, 40).setAmbient(2, 118).appear();

        MainActivity a = launch();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        idle(2);

        assertEquals(Connector.Model.Comfort, Connector.getInstance().model);
        // Fahrenheit values: 55°C gives 55×9/5+32 = 131, 120 gives 248, 40 gives 104, and 118
        // gives 244.4, shown as 244.
        assertEquals("131", text(R.id.txtProbe1Core2));
        assertEquals("248", text(R.id.txtProbe1Ambient2));
        assertEquals("104", text(R.id.txtProbe2Core2));
        assertEquals("244", text(R.id.txtProbe2Ambient2));
        assertEquals("F", text(R.id.txtProbe1CoreDegrees2));

        // A pushed 60°C shows as 140 after one second.
        holder.setCore(1, 60).push();
        idle(1);
        assertEquals("140", text(R.id.txtProbe1Core2));

        // After 8 seconds without the holder, probe 1 shows as not connected and the reconnect
        // button appears. When the holder returns, the button hides and 62°C reads 144, which is
        // 143.6 rounded.
        holder.disappear();
        idle(8);
        assertEquals(View.VISIBLE, a.findViewById(R.id.probe1_not_connected).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnReconnect).getVisibility());

        holder.setCore(1, 62).appear();
        idle(2);
        assertEquals(View.GONE, a.findViewById(R.id.btnReconnect).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.probe1_connected_not_cooking).getVisibility());
        assertEquals("144", text(R.id.txtProbe1Core2));
    }

    @Test
    public void batterySheetShowsPercentagesFromTheVoltagesRedWhenCritical() {
        Thermometer holder = new Thermometer(Thermometer.Model.WIFI);
        // Holder and probe voltages that the sheet shows as 76, 47 and 8 percent. The critical
        // button on the list is visible before the sheet opens, and only probe 2's value turns
        // red.
        holder.setHolderBattery(3950).setProbeBattery(1, 1505).setProbeBattery(2, 1300).appear();
        MainActivity a = launchOverBluetooth();
        assertEquals(Connector.Model.WiFi, Connector.getInstance().model);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnBatteryStatusCritical).getVisibility());

        a.findViewById(R.id.btnBatteryStatus).performClick();
        idle(1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView holderValue = sheet.findViewById(R.id.holderBatteryValue);
        TextView probe2Value = sheet.findViewById(R.id.probe2BatteryValue);
        assertEquals("76 %", holderValue.getText().toString());
        assertEquals("47 %", ((TextView) sheet.findViewById(R.id.probe1BatteryValue)).getText().toString());
        assertEquals("8 %", probe2Value.getText().toString());
        assertEquals(Color.RED, probe2Value.getCurrentTextColor());
        assertNotEquals(Color.RED, holderValue.getCurrentTextColor());
    }
}
