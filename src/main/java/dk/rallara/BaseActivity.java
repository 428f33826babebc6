/*
 * Shared base for the app's activities. onCreate applies a font override and uses reflection to
 * turn off the permanent menu key flag, logging any failure instead of crashing. Subclasses are
 * expected to assign mNavigationController after super.onCreate; state saving and back handling
 * both tolerate it being null.
 */
package dk.rallara;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ncapdevi.fragnav.FragNavController;

import java.lang.reflect.Field;

import utilities.TypefaceUtil;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until a subclass assigns it, and stays null in any subclass that returns early
     * from onCreate.
     */
    public FragNavController mNavigationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            TypefaceUtil.overrideFont(getApplicationContext(), TypefaceUtil.Fonts.getPodkova(getApplicationContext()));

            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private platform field. If the field is absent, the exception is
            // caught below; the font override above has already run.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        }catch (Exception e){
            // The tag is an empty string, so log filters by tag will not find this entry.
            Log.e("", e.toString());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes its state into the same bundle after the activity's own state has
        // been saved.
        if(mNavigationController!=null){
            mNavigationController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        try{
            // Back first pops fragments inside the current stack, and only at its root falls back
            // to the default behaviour, which closes the activity.
            if (mNavigationController != null && !mNavigationController.isRootFragment()) {
                mNavigationController.popFragment();
            } else {
                super.onBackPressed();
            }
        }catch(Exception e){
            // The exception is recorded, not rethrown, so a failing back press does nothing
            // visible.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public void showLoader(){
        // The layout set by the subclass must contain R.id.progress, or findViewById returns null
        // and the next line throws.
        RelativeLayout progress =  findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
    }


    public void hideLoader(){
        RelativeLayout progress =  findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

}
