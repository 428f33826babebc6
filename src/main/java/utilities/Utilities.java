/*
 * Static helpers shared across the app: byte decoding, connectivity checks, bitmap downsampling,
 * temperature unit conversion and string cleanup. Several methods read and write the private
 * SharedPreferences file MyPref. Alarm lists are stored there as Gson JSON under a key built from
 * the alarm type and the sensor, so the get, save and clear methods must all build the same key.
 * Two methods estimate a core temperature by interpolating four probe readings and scanning for
 * the minimum.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Device;
import models.Sensors;

public class Utilities {

    /**
     * Reads the first two bytes as a little-endian signed short, so {0x34, 0x12} gives 0x1234 =
     * 4660; fewer than two bytes throws BufferUnderflowException.
     */
    public  static short ByteArrayToInt(byte buffer[]) {
        return   ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * True when any network of mobile type is connected, OR-ing across all listed networks; only
     * mobile networks affect the result.
     */
    public  static boolean isMobileDataEnabled(Context context){
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            // A network that went away since the listing has no info.
            if (networkInfo == null) continue;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkInfo.isConnected();
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileDataEnabled |= networkInfo.isConnected() ;

            }
        }
        return mobileDataEnabled;


    }

    public static void addUserEmail(Context context, String email){
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().
                putString("email",email).apply();
    }

    public static String getUserPasswordPlaceholder(Context context){
        return context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).
        getString("passwordplaceholder", null);
    }

    public static void addUserPasswordPlaceholder(Context context, String passwordPlaeholder){
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().
                putString("passwordplaceholder",passwordPlaeholder).apply();
    }

    /**
     * Joins the firmware version, or nc when none is known, with a fixed app version: a null
     * firmware version gives vnc-3.4.7.
     */
    public static String getVersion(){
        String firmwareVersion = Device.Companion.getFirmwareVersion();
        return "v"+(firmwareVersion!=null?firmwareVersion : "nc") + "-3.4.7";
    }

    /**
     * Two passes: the first reads only the dimensions and the second decodes with subsampling. The
     * stream is opened again because the first pass consumes it. Each stream is closed after
     * its pass.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context,Uri fileUri,
                                                    int reqWidth, int reqHeight) throws IOException {


        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(fileUri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }

        // The first pass fills outWidth and outHeight, and the sample size is derived from them.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);


        options.inJustDecodeBounds = false;
        try (InputStream stream = context.getContentResolver().openInputStream(fileUri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Divides along the shorter side and rounds: a 4000x3000 image with a 1000x1000 request gives
     * round(3000/1000) = 3. An image within both limits keeps 1.
     */
    private static int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Blocks the calling thread until the ping process exits. If the process is interrupted or
     * cannot start, the device is reported offline. The host pinged is the system property
     * "ping.host", google.com when unset.
     */
    public static boolean isDeviceOnline(Context context) {

        boolean isOnline = false;
        try {
            // An exit code of 0 means a reply came back; any other code counts as offline.
            Process process = Runtime.getRuntime().exec("ping -c 1 " + System.getProperty("ping.host", "google.com"));
            int returnVal = process.waitFor();
            isOnline = (returnVal==0);
        } catch (InterruptedException | IOException e) { }
        return isOnline;

    }

    /**
     * The key is myalarms, then time or temp, then the sensor's toString. With nothing saved the
     * result is four default alarms; otherwise the list holds whatever the stored JSON array
     * contains.
     */
    public static List<Alarm> getAlarmsForSensor(Context context, Sensors sensor,AlarmTypes alarmTypes){
        List<Alarm> result = new ArrayList<>();
        String savedAlarms = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).
                getString("myalarms"+(alarmTypes==AlarmTypes.AlarmTypeTime? "time":"temp") + sensor.toString(), null);
        if(savedAlarms == null){
            result.add(new Alarm());
            result.add(new Alarm());
            result.add(new Alarm());
            result.add(new Alarm());
            return result;
        }
        Gson gson = new Gson();
        Alarm[] localAlarms = gson.fromJson(savedAlarms, Alarm[].class);
        // Copied into an ArrayList so callers can add or remove entries, which the fixed-size list
        // from Arrays.asList does not allow.
        result = new ArrayList<>(Arrays.asList(localAlarms));
        return result;
    }

    /**
     * Overwrites the whole list under the same key that getAlarmsForSensor reads.
     */
    public static void saveAlarms(Context context,List<Alarm> alarms, Sensors sensor,AlarmTypes alarmTypes){
        Gson gson = new Gson();
        String json =  gson.toJson(alarms);
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().
                putString("myalarms"+(alarmTypes==AlarmTypes.AlarmTypeTime? "time":"temp") + sensor.toString(),json).apply();

    }

    /**
     * Putting null removes the key, so the next getAlarmsForSensor returns the four defaults.
     */
    public static void clearAlarmsForSensor(Context context,Sensors sensor,AlarmTypes alarmTypes){
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().
                putString("myalarms"+(alarmTypes==AlarmTypes.AlarmTypeTime? "time":"temp") + sensor.toString(),null).apply();

    }

    /**
     * The input is Celsius and the result is in the unit the user chose. Celsius truncates, so
     * 21.6 gives 21, while Fahrenheit rounds, so 21.6 gives round(70.88) = 71.
     */
    public static int convertTemeperature(Context context,float temperature){
        if(Configuration.getCelsius(context)){
            return (int)temperature;
        }
        else {
            return (int)Math.round(1.8*temperature +32.0);
        }
    }

    /**
     * The input is in the user's unit. Celsius rounds it. Fahrenheit rounds after subtracting 32,
     * then divides and truncates, so 71 gives 39 / 1.8 = 21.67 and then 21.
     */
    public static int convertToCelsius(Context context, float temperature){
        if(Configuration.getCelsius(context)){
            return Math.round(temperature);
        }
        else {
            return (int)((Math.round(temperature -32.0f))/1.8);
        }
    }

    public static int convertToFahrenheit(int temperature){
        return (int)Math.round(1.8*temperature +32.0);

    }

    /**
     * Rounds like convertToFahrenheit but returns a float, so 21.6 gives 71.0.
     */
    public static float convertToFahrenheitRaw(float temperature){
        return Math.round(1.8*temperature +32.0);
    }

    /**
     * Replaces each character of the fixed set (symbols, slashes, brackets, dot, comma and
     * question mark) with replaceWith; with '_' the string a.b/c becomes a_b_c.
     */
    public static String replaceString(String in, Character replaceWith){
        if(in == null)
            return null;

        char [] chars = "@'#%^&{}[]/~|\\?.<,".toCharArray();
        for (char c : chars) {
            in = in.replace(c, replaceWith);
        }
        return in;
    }

    /**
     * Needs at least four readings, scales each down by 1000, and returns the lowest sampled
     * value, its position and a null third slot. Each denominator is its basis product; for the
     * first it is (3-23)(3-43)(3-63) = -48000, so at position 3 the curve equals the first
     * reading.
     */
    public static Number[] getCoreTemperatureForProbes(int [] probes){
        // Probe positions; the readings are interpolated by a Lagrange polynomial
        // through these points and the position with the lowest value is searched.
        float a = 3;
        float b = 23;
        float c = 43;
        float d = 63;

        float Rprobe1 = (float)probes[0] / 1000.0f;
        float Rprobe2 = (float)probes[1] / 1000.0f;
        float Rprobe3 = (float)probes[2] / 1000.0f;
        float Rprobe4 = (float)probes[3] / 1000.0f;

        // Starting at 1000 means only sampled values below 1000 are recorded; if none is, both
        // value and position stay 0.
        double min = 1000;
        double lowestValue = 0;
        double lowestPosition = 0;
        // Steps of 0.5 are exact in float, so the loop visits 131 positions and ends at 65.
        for (float position = 0; (position <= 65.0f); position += 0.5f )
        {
            double px = (position - b) * (position - c) * (position - d) / -48000.0f * Rprobe1 + (position - a) * (position - c) * (position - d) / 16000.0f * Rprobe2 + (position - d) * ((position - a) * (position - b)) / -16000.0f * Rprobe3 + (position - a) * (position - b) * (position - c) / 48000.0f * Rprobe4;
            if (px < min)
            {
                min = px;
                lowestPosition = position;
                lowestValue = min;

            }
        }

        return new Number[] {lowestValue == 1000 ? 0 : lowestValue,lowestPosition,null};
    }

    /**
     * Same search as getCoreTemperatureForProbes, but it uses the raw readings unscaled and
     * computes in float rather than double.
     */
    public static Number[] getCoreTemperatureForValues(int Raw0,int Raw1, int Raw2, int Raw3){
        // Probe positions; the readings are interpolated by a Lagrange polynomial
        // through these points and the position with the lowest value is searched.
        float a = 3;
        float b = 23;
        float c = 43;
        float d = 63;

        float Rprobe1 = Raw0;
        float Rprobe2 = Raw1;
        float Rprobe3 = Raw2;
        float Rprobe4 = Raw3;

        float Min = 1000;
        float lowestValue = 0;
        float lowestPosition = 0;
        for (float position = 0; (position <= 65.0f); position += 0.5f )
        {
            float px = (position - b) * (position - c) * (position - d) / -48000.0f * Rprobe1 + (position - a) * (position - c) * (position - d) / 16000.0f * Rprobe2 + (position - d) * ((position - a) * (position - b)) / -16000.0f * Rprobe3 + (position - a) * (position - b) * (position - c) / 48000.0f * Rprobe4;
            if (px < Min)
            {
                Min = px;
                lowestPosition = position;
                lowestValue = Min;

            }
        }

        return new Number[] {lowestValue == 1000 ? 0 : lowestValue,lowestPosition,null};
    }
}
