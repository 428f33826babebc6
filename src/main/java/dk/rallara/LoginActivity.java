/*
 * Hosts the sign-up flow in a single navigation stack inside rootLayout, whose root is
 * StartingFragment.
 */
package dk.rallara;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import dk.rallara.Fragments.SignUp.StartingFragment;

public class LoginActivity extends BaseActivity implements FragNavController.RootFragmentListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Created after setContentView so that the rootLayout container exists.
        mNavigationController = new FragNavController(getSupportFragmentManager(), R.id.rootLayout);
        mNavigationController.setRootFragmentListener(this);
        mNavigationController.initialize(0, savedInstanceState);
    }

    @NonNull
    @Override
    public Fragment getRootFragment(int index) {

        switch(index) {
            case 0:
                return new StartingFragment();
        }

        // Any index other than 0 ends up here.
        throw new IllegalStateException("Need to send an index that we know");

    }

    @Override
    public int getNumberOfRootFragments() {
        // Must agree with the cases handled in getRootFragment.
        return 1;
    }
}
