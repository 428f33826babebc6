/*
 * Reads and writes app settings as static getters and setters over the private SharedPreferences
 * file "MyPref", each setting under its own fixed key. The class keeps no fields, so the
 * preferences file is the only shared state, and any getter sees a value right after the matching
 * setter, because apply() updates the in-memory copy at once and writes to disk later. Most
 * getters return false, null or a fixed value when nothing is stored. The temperature settings are
 * linked: the default high warning depends on the Celsius flag, and getCelsius treats a missing
 * key or a null context as Celsius.
 */
package utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuration {

    /**
     * False until setAlert(true) has been stored; the context must be non-null.
     */
    public static boolean getAlert(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return SP.getBoolean("alert", false);
    }

    public static void setAlert(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("alert", value).apply();
    }

    /**
     * False until setShouldSkipIntro(true) has been stored, so the intro is shown by default.
     */
    public static boolean shouldSkipIntro(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return SP.getBoolean("skipintro", false);
    }

    public static void setShouldSkipIntro(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("skipintro", value).apply();
    }

    /**
     * Defaults to Celsius in two ways: a null context returns true, and so does an absent key. The
     * contains check is needed because getBoolean's fallback of false would otherwise mean
     * Fahrenheit on a fresh install.
     */
    public static boolean getCelsius(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if (!SP.contains("celsius")) {
            return true;
        }

        return SP.getBoolean("celsius", false);
    }

    public static void setCelsius(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("celsius", value).apply();
    }

    public static int getWarningHigh(Context context) {

        // The default follows the unit flag: with no key stored the result is 275, and after
        // setCelsius(false) it is 527. getCelsius handles a null context (it returns true), so
        // calling it before the null check is fine. A stored value is returned as-is and is not
        // converted when the unit changes.
        int defaultValue = getCelsius(context) ? 275 : 527;

        if (context == null) {
            return defaultValue;
        }

        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return SP.getInt("warninghigh", defaultValue);
    }

    public static void setWarningHigh(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putInt("warninghigh", value).apply();
    }

    /**
     * Two different fallbacks: a null context gives 0, while a real context with no stored value
     * gives -999.
     */
    public static int getWarningLow(Context context) {

        if (context == null) {
            return 0;
        }

        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return SP.getInt("warninglow", -999);
    }

    public static void setWarningLow(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putInt("warninglow", value).apply();
    }

    /**
     * False until set; needs a non-null context, like the remaining getters.
     */
    public static boolean getSessionsPublic(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        return SP.getBoolean("sessions", false);
    }

    public static void setSessionsPublic(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("sessions", value).apply();
    }

    public static boolean getSubmitDiagnostics(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        return SP.getBoolean("submit", false);
    }

    public static void setSubmitDiagnostics(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("submit", value).apply();
    }

    public static boolean getIsAdmin(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        return SP.getBoolean("isadmin", false);
    }

    public static void setIsAdmin(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isadmin", value).apply();
    }

    /**
     * True only when the stored string equals the argument exactly. The stored default is "0.0",
     * so passing "0.0" returns true even before anything is saved. The version argument must be
     * non-null, because equals is called on it.
     */
    public static boolean getIgnoreInstructionMessageForVersion(Context context, String version) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String ignoreVersion = SP.getString("version", "0.0");

        return version.equals(ignoreVersion);
    }

    public static void setIgnoreInstructionMessageForVersion(Context context, String version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString("version", version).apply();
    }

    /**
     * Returns null when no format has ever been stored, so callers must handle null.
     */
    public static String getTimeRemainingFormat(Context context) {
        SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return SP.getString("PreferedTimeFormat", null);
    }

    public static void setTimeRemainingFormat(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString("PreferedTimeFormat", value).apply();
    }

}
