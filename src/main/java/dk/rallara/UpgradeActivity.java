package dk.rallara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The DFU notification's target. It brings the user back to the screen the upgrade's progress
 * shows on and closes at once.
 */
public class UpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As the root of its task the app had no screen open, so MainActivity is started;
        // otherwise finishing uncovers the screen the user left.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
