/*
 * Main screen with four root tabs driven by the bottom navigation bar. Each menu item maps to a
 * FragNavController tab index from 0 to 3. A local receiver on action "cp" reselects items for
 * certain keys, and onNewIntent re-sends sensor notifications on that same action. If the activity
 * is launched with the finish extra, it redirects to LoginActivity before any navigation is set
 * up.
 */
package dk.rallara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import dk.rallara.Fragments.ProbeListFragment;
import dk.rallara.Fragments.Profile.ProfileFragment;
import dk.rallara.Fragments.SettingsFragment;
import dk.rallara.Fragments.Support.SupportFragment;

import java.lang.reflect.Field;

import models.Sensors;

public class MainActivity extends BaseActivity implements FragNavController.RootFragmentListener {

    public BottomNavigationView bottomNavigationView;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("key");

            // Setting the selected item fires the item listener, which is what actually switches
            // the tab.
            if (key.equals("activitysave")) {
                bottomNavigationView.setSelectedItemId(R.id.navigation_activities);
            }

            if (key.equals("goToSettings")) {
                bottomNavigationView.setSelectedItemId(R.id.navigation_settings);
            }

            // This selects the same item as "activitysave": navigation_activities maps to tab 2,
            // whose root is ProfileFragment.
            if (key.equals("goToProfile")) {
                bottomNavigationView.setSelectedItemId(R.id.navigation_activities);
            }
        }
    };

    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = (MenuItem item) -> selectFragment(item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean finish = getIntent().getBooleanExtra("finish", false);
        // The early return leaves mNavigationController null and skips receiver registration,
        // which is why the base class checks for null.
        if(finish){
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }

        mNavigationController = new FragNavController(getSupportFragmentManager(), R.id.rootLayout);
        mNavigationController.setRootFragmentListener(this);
        mNavigationController.initialize(0, savedInstanceState);

        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        removeShiftMode(bottomNavigationView);
        // Registered here and unregistered in onDestroy, so it lives for the activity's whole
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter("cp"));        // "cp" is the name of the broadcast being listened to.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean service = intent.getBooleanExtra("service", false);

        if(service){
            // The extra is an ordinal index into Sensors.values(), defaulting to 0; a value
            // outside that range throws ArrayIndexOutOfBoundsException.
            Sensors sensor = Sensors.values()[intent.getIntExtra("sensor", 0)];

            // The ordinal is sent back unchanged. This activity's own receiver also gets the
            // broadcast but ignores it, because "pendingintent" matches none of its keys.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("cp").putExtra("sensor", sensor.ordinal()).putExtra("key", "pendingintent"));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    public void switchTab(int index){
        FragNavTransactionOptions.Builder optionsBuilder = FragNavTransactionOptions.Companion.newBuilder();
        // Allowing state loss lets the switch go through even after instance state has been saved,
        // at the cost of that transaction not being restored.
        optionsBuilder.allowStateLoss(true);
        FragNavTransactionOptions options = optionsBuilder.build();
        // Unlike selectFragment, no fade transition is set here.
        mNavigationController.switchTab(index, options);
    }

    private boolean selectFragment(MenuItem item) {
        try{
            FragNavTransactionOptions.Builder optionsBuilder = FragNavTransactionOptions.Companion.newBuilder();
            optionsBuilder.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            optionsBuilder.allowStateLoss(true);

            // These tab indexes must match getRootFragment; for example, navigation_contact gives
            // 3, which creates SupportFragment.
            switch (item.getItemId()) {
                case R.id.navigation_cooking:
                    FragNavTransactionOptions options = optionsBuilder.build();
                    mNavigationController.switchTab(0, options);
                    return true;
                case R.id.navigation_settings:
                    FragNavTransactionOptions optionsSettings = optionsBuilder.build();
                    mNavigationController.switchTab(1, optionsSettings);
                    return true;
                case R.id.navigation_activities:
                    FragNavTransactionOptions optionsActivities = optionsBuilder.build();
                    mNavigationController.switchTab(2, optionsActivities);
                    return true;
                case R.id.navigation_contact:
                    FragNavTransactionOptions optionsSupport = optionsBuilder.build();
                    mNavigationController.switchTab(3, optionsSupport);
                    return true;
            }

        }catch(Exception ignored){}

        // Reached for unknown item ids and for any swallowed exception; returning false leaves the
        // tapped item unselected.
        return false;
    }

    void removeShiftMode(BottomNavigationView view) {
        // Assumes the first child of the bar is its menu view; otherwise the cast throws.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        // Material's public switch: every item keeps its label and none shifts.
        view.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        try {
            // Reflection on a private field that Material's menu view does not have, so the error
            // is logged and the per-item loop below never runs.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Accessibility is turned back off once the value has been written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("ERROR NO SUCH FIELD", "Unable to get shift mode field");
        } catch (IllegalAccessException e) {
            Log.e("ERROR ILLEGAL ALG", "Unable to change value of shift mode");
        }
    }

    @NonNull
    @Override
    public Fragment getRootFragment(int index) {

        // Index order here must stay aligned with the tab indexes used in selectFragment and with
        // the item ids used by the receiver.
        switch(index) {
            case 0:
                return new ProbeListFragment();
            case 1:
                return new SettingsFragment();
            case 2:
                return new ProfileFragment();
            case 3:
                return new SupportFragment();
        }

        throw new IllegalStateException("Need to send an index that we know");

    }



    @Override
    public int getNumberOfRootFragments() {
        // Must equal the number of cases in getRootFragment; any higher index falls through to the
        // exception.
        return 4;
    }
}
