/*
 * Walks the login flows of LoginActivity under Robolectric: the start screen, email sign-up and
 * sign-in with their errors, password recovery, Facebook sign-up and sign-in, and guest access.
 * Each test builds a fresh LoginActivity with start, drives it through tap and type, and reads the
 * current fragment in rootLayout through screen. A successful flow ends when the login activity
 * finishes and starts MainActivity. assertMainOnProbeList then builds MainActivity from that same
 * intent and checks for the probe list. Accounts are created and signed out beforehand through
 * FirebaseAuth, and Facebook's login screen is answered by hand in facebookGrants.
 */
package dk.rallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.firebase.auth.FirebaseAuth;

import dk.rallara.Fragments.LocationDisclosureFragment;
import dk.rallara.Fragments.ProbeListFragment;
import dk.rallara.Fragments.SignUp.ChooseSignUpFragment;
import dk.rallara.Fragments.SignUp.FinishPasswordRecoveryFragment;
import dk.rallara.Fragments.SignUp.FinishSignUpFragment;
import dk.rallara.Fragments.SignUp.SignInFragment;
import dk.rallara.Fragments.SignUp.SignUpFragment;
import dk.rallara.Fragments.SignUp.StartingFragment;

import host.facebook.GraphApi;

import java.util.ArrayList;
import java.util.List;

import models.Sensors;
import models.User;
import models.structs.CookingSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import providers.DataProvider;
import services.CookingService;
import utilities.Cooker;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Both location permissions; they are granted before every test and denied only in the first
     * one.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Replaced on each call to start; the helpers read views and started activities from it.
     */
    private LoginActivity activity;

    /**
     * Every test begins signed out, with location permissions granted and both location providers
     * on; a test that needs otherwise changes this itself.
     */
    @Before
    public void signedOutWithLocation() {
        auth.signOut();
        shadowOf(app).grantPermissions(LOCATION);
        location(true);
    }

    @Test
    public void startScreenRestoresCooksAsksForLocationAndPassesSignedInUsers() {
        // A cooking session saved for Sensor2 before launch lets the test check that the start
        // screen restores it.
        CookingSession saved = new CookingSession();
        saved.setFoodCategory("Meat");
        saved.setSensorTitle("Brisket");
        saved.setIconSensor(R.drawable.icon_beef_white);
        saved.setConnectionType("BLE");
        saved.updateCookingSession(app, Sensors.Sensor2);
        // With permission denied and location off, the first screen must be the location
        // disclosure.
        shadowOf(app).denyPermissions(LOCATION);
        location(false);

        assertTrue(start() instanceof LocationDisclosureFragment);
        // Launching login must have resumed the saved cook: the cooker reports Sensor2, and
        // CookingService was started with Sensor2's ordinal in its sensor extra.
        assertTrue(Cooker.getInstance().isCookingOnSensor(Sensors.Sensor2));
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(service -> service.getComponent() != null
                && service.getComponent().getClassName().equals(CookingService.class.getName())
                && service.getIntExtra("sensor", -1) == Sensors.Sensor2.ordinal()));

        tap(R.id.btnContinue);
        // Answers the request that Continue made, granting exactly the permissions it asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idleMainLooper();
        // Permissions are now granted but both providers are still off, so the start screen shows
        // along with the location services dialog.
        assertTrue(screen() instanceof StartingFragment);
        assertEquals(app.getString(R.string.location_services_not_enabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With location back on and a verified account signed in, a fresh start must pass straight
        // to the main activity.
        location(true);
        account("gate@example.com", "secret1", true);
        auth.signInWithEmailAndPassword("gate@example.com", "secret1");
        start();
        assertMainOnProbeList();
    }

    @Test
    public void signUpByEmailSendsTheMailAndFillsSignIn() {
        start();
        tap(R.id.btnSignUp);
        assertTrue(screen() instanceof ChooseSignUpFragment);
        tap(R.id.btnRegister);
        assertTrue(screen() instanceof SignUpFragment);
        type(R.id.txtName, "Ann");
        type(R.id.txtEmail, "ann@example.com");
        type(R.id.txtPassword, "secret1");
        type(R.id.txtPasswordRepeat, "secret1");
        tap(R.id.btnSignIn);

        // Registering shows the verification mail dialog, and by then the user's name and email
        // are stored under the new user's uid.
        AlertDialog mailSent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.email_verification_text), shadowOf(mailSent).getMessage());
        User stored = user(auth.getCurrentUser().getUid());
        assertEquals("Ann", stored.getName());
        assertEquals("ann@example.com", stored.getEmail());
        // OK on the dialog leads to sign-in, with the email and password carried over from the
        // form.
        mailSent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertTrue(screen() instanceof SignInFragment);
        assertEquals("ann@example.com", text(R.id.txtEmail));
        assertEquals("secret1", text(R.id.txtPassword));
    }

    @Test
    public void signInByEmailReachesTheProbeList() {
        account("bo@example.com", "secret2", true);
        start();
        tap(R.id.btnLogIn);
        type(R.id.txtEmail, "bo@example.com");
        type(R.id.txtPassword, "secret2");
        tap(R.id.btnSignIn);
        assertMainOnProbeList();
    }

    @Test
    public void signUpAndSignInErrors() {
        start();
        tap(R.id.btnSignUp);
        tap(R.id.btnRegister);
        // Tapping register with every field empty must flag the email field first.
        tap(R.id.btnSignIn);
        assertEquals(app.getString(R.string.email_is_empty), ((EditText) activity.findViewById(R.id.txtEmail)).getError());
        type(R.id.txtEmail, "cy@example.com");
        type(R.id.txtPassword, "secret3");
        // Mismatched passwords show the error line and create no user.
        type(R.id.txtPasswordRepeat, "secret4");
        tap(R.id.btnSignIn);
        assertEquals(app.getString(R.string.passwords_dont_match), text(R.id.txtError));
        assertEquals(null, auth.getCurrentUser());

        // For an unverified account, empty fields show the error line, a wrong password shows a
        // toast, and the right password shows the verification dialog without starting the main
        // activity.
        account("cy@example.com", "secret3", false);
        start();
        tap(R.id.btnLogIn);
        tap(R.id.btnSignIn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtError).getVisibility());
        type(R.id.txtEmail, "cy@example.com");
        type(R.id.txtPassword, "wrong");
        tap(R.id.btnSignIn);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.invalid_credentials_please_try_again)));
        type(R.id.txtPassword, "secret3");
        tap(R.id.btnSignIn);
        assertEquals(app.getString(R.string.email_verification_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        auth.signOut();
        // Pointing the ping.host system property at a name that cannot resolve makes the start
        // screen report no internet. The old value is restored in finally so later tests see it
        // unchanged.
        String pinged = System.getProperty("ping.host");
        System.setProperty("ping.host", "nohost.invalid");
        try {
            start();
            assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("ping.host", pinged);
        }
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        account("dan@example.com", "secret5", true);
        start();
        tap(R.id.btnLogIn);
        tap(R.id.btnForgotPassword);
        type(R.id.txtEmail, "dan@example.com");
        tap(R.id.btnRecoverPassword);
        assertTrue(screen() instanceof FinishPasswordRecoveryFragment);
        // The reset mail is checked through the FirebaseAuth log tag, where the line for this
        // address must appear.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").stream()
                .anyMatch(log -> log.msg.equals("Password reset mail sent to dan@example.com")));
    }

    @Test
    public void facebookSignUpThenSignIn() {
        // Sets the profile that the Graph API returns for the user; its id matches the user id 77
        // that facebookGrants puts in the access token.
        GraphApi.answerMe("{\"id\":\"77\",\"first_name\":\"Eva\",\"last_name\":\"Holm\",\"email\":\"eva@example.com\"}");
        start();
        tap(R.id.btnSignUp);
        tap(R.id.btnFacebookLogin);
        facebookGrants("fb-token-eva");
        // The Facebook sign-up finishes off the main thread, so this polls up to 200 times, about
        // five seconds, for the finish screen.
        for (int i = 0; i < 200 && !(screen() instanceof FinishSignUpFragment); i++) pause();
        assertTrue(screen() instanceof FinishSignUpFragment);
        User stored = user(auth.getCurrentUser().getUid());
        assertEquals("Eva Holm", stored.getName());
        assertEquals("eva@example.com", stored.getEmail());

        // Signing in again with the same Facebook account must make the login activity finish.
        tap(R.id.btnSignIn);
        tap(R.id.btnFacebookLogin);
        facebookGrants("fb-token-eva");
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) pause();
        assertMainOnProbeList();
    }

    @Test
    public void guestReachesMainButNotTheProfileOrTheCloud() {
        start();
        tap(R.id.btnGuestLogIn);
        MainActivity main = assertMainOnProbeList();
        // A guest tapping the cloud gets the restricted access dialog.
        main.findViewById(R.id.cloud).performClick();
        idleMainLooper();
        AlertDialog cloudAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.restricted_access), shadowOf(cloudAlert).getMessage());
        cloudAlert.dismiss();

        // Selecting the activities tab must give a second restricted access dialog, told apart
        // from the first by identity.
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_activities);
        idleMainLooper();
        AlertDialog profileAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(profileAlert != cloudAlert);
        assertEquals(app.getString(R.string.restricted_access), shadowOf(profileAlert).getMessage());
    }

    /** Plays Facebook's login screen: grants what was asked with the given token. */
    private void facebookGrants(String token) {
        // Takes the result-bound launch that the login button made and checks that it targets
        // FacebookActivity.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request inside that launch supplies the application id and the permissions for the
        // granted token.
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken granted = new AccessToken(token, request.getApplicationId(), "77", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Delivers RESULT_OK with a token result, as the Facebook activity would, then idles so
        // the login callback runs.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, granted)));
        idleMainLooper();
    }

    private MainActivity assertMainOnProbeList() {
        // The login activity must have started MainActivity and be finishing; MainActivity is
        // built from that intent so its extras reach it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof ProbeListFragment);
        return main;
    }

    /**
     * Creating the account also signs it in; with verified true the verification call is made,
     * then it signs out so the test starts signed out. True is used for accounts that reach the
     * probe list, false for the one that gets the verification dialog.
     */
    private void account(String email, String password, boolean verified) {
        auth.createUserWithEmailAndPassword(email, password);
        if (verified) auth.getCurrentUser().sendEmailVerification();
        auth.signOut();
        idleMainLooper();
    }

    private User user(String uid) {
        List<User> got = new ArrayList<>();
        // getUser answers through a callback; the idle must let it run, or get(0) throws on the
        // empty list.
        new DataProvider().getUser(uid, got::add);
        idleMainLooper();
        return got.get(0);
    }

    private void location(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private Fragment start() {
        // Clears earlier started activities so later checks see only what this launch starts.
        shadowOf(app).clearNextStartedActivities();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleMainLooper();
        return screen();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idleMainLooper();
    }

    /**
     * Sets the text without idling; the tap that follows does the idling.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sleeps 25 ms of real time so background work can progress, then runs whatever reached the
     * main looper.
     */
    private static void pause() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idleMainLooper();
    }
}
