/*
 * Loads bundled font files from assets and keeps each one in a static field after the first load,
 * so later calls return the same Typeface. overrideFont uses reflection to replace the platform's
 * static SERIF typeface, so anything that asks for serif afterwards gets the given font. A failure
 * there is logged and otherwise ignored.
 */
package utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Must run before views resolve the serif family, since only lookups of SERIF made after the
     * replacement see the new font.
     */
    public static void overrideFont(Context context, Typeface font) {
        try {
            Field field = Typeface.class.getDeclaredField("SERIF");
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            Log.e("Can not set custom font", null, e);
        }
    }



    /**
     * Lazy per-font cache: each getter creates its Typeface from the assets folder on first use
     * and returns the cached one afterwards, so the Context only matters on that first call.
     */
    public static class Fonts {
        private static Typeface robotoFont;
        private static Typeface podkovaBoldFont;
        private static Typeface podkovaFont;
        private static Typeface robotoBoldFont;
        private static Typeface robotoLightFont;
        private static Typeface robotoMediumFont;

        public static Typeface getPodkovaBold(Context context) {
            if (podkovaBoldFont == null) {
                podkovaBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/PodkovaBold.ttf");
            }
            return podkovaBoldFont;
        }

        public static Typeface getPodkova(Context context) {
            if (podkovaFont == null) {
                podkovaFont = Typeface.createFromAsset(context.getAssets(), "fonts/PodkovaRegular.ttf");
            }
            return podkovaFont;
        }

        public static Typeface getRobotoBold(Context context) {
            if (robotoBoldFont == null) {
                robotoBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoBold.ttf");
            }
            return robotoBoldFont;
        }

        public static Typeface getRobotoLight(Context context) {
            if (robotoLightFont == null) {
                robotoLightFont = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
            }
            return robotoLightFont;
        }

        public static Typeface getRobotoMedium(Context context) {
            if (robotoMediumFont == null) {
                robotoMediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMedium.ttf");
            }
            return robotoMediumFont;
        }


        public static Typeface getRoboto(Context context) {
            if (robotoFont == null) {
                robotoFont = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoRegular.ttf");
            }

            return robotoFont;
        }
    }
}
