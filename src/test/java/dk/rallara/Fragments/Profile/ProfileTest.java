/*
 * Drives the profile tab of MainActivity under Robolectric as a signed-in user, seeding accounts,
 * activities and photos through DataProvider before a screen opens, then clicking views and
 * checking both what is shown and what the provider stores. Helpers stand in for the outside
 * world: sign-up, the camera, FishBun's picker with the system album, and the answer to a dialog.
 * Each step idles the main looper so posted callbacks run. Images are one-colour JPEGs whose
 * centre pixel is polled until it matches, because loads finish off the main thread. Provider
 * callbacks append to the shared got list, and tests read its last entries, so the order of
 * provider calls decides which index holds which result.
 */
package dk.rallara.Fragments.Profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.firebase.auth.FirebaseAuth;
import com.sangcomz.fishbun.PickerActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import dk.rallara.MainActivity;
import dk.rallara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.Activity;
import models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import providers.DataProvider;

import utilities.Configuration;

/** Jobs 25 to 28: the profile tab of MainActivity, as a signed-in user goes through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * One provider both seeds data before a screen opens and reads back what the screens saved.
     */
    private final DataProvider dp = new DataProvider();
    /**
     * Every callback result is appended in arrival order and never cleared within a test, so reads
     * count back from the end.
     */
    private final List<Object> got = new ArrayList<>();
    /**
     * Kept so takePhotoWhileRecreated can recreate the activity; main is reassigned to the new
     * instance afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 100 ms of the looper clock,
        // including provider callbacks and fragment transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Signs up a new account with its user document and returns its id. */
    private String signUp(String name) {
        // The System.nanoTime address is unique, so a second call makes a separate account that
        // becomes the current user, as job 25 needs for its empty profile.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("p" + System.nanoTime() + "@example.com", "secret1");
        User user = new User();
        user.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user.setName(name);
        // The user document is keyed by the auth uid read on the line above; the callback result
        // lands in got once idle runs.
        dp.createOrUpdateUser(user, got::add);
        idle();
        return user.getId();
    }

    /** Plays the system at start: the user's Bluetooth is on, and the manifest's providers (Picasso's) are created. */
    private View openProfileTab() {
        // Bluetooth is switched on and Picasso's provider is registered before the activity is
        // built, so both are in place when its setup runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.setupContentProvider(PicassoProvider.class, "dk.rallara.com.squareup.picasso");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The profile tab is the navigation_activities item.
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_activities);
        idle();
        return screen();
    }

    /**
     * Looked up anew on each call, because navigation, back presses and recreation replace the
     * fragment in rootLayout.
     */
    private Fragment screenFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private View screen() {
        return screenFragment().requireView();
    }

    /** A JPEG of one colour, as a camera or the album would give. */
    private static Uri image(File file, int color) throws Exception {
        // JPEG is lossy, so later checks compare colours with the tolerance in close rather than
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static Uri image(String name, int color) throws Exception {
        return image(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), color);
    }

    /** The colour in the middle of the image the view shows once a load off the main thread (Glide, Picasso) is in. */
    private static int shown(ImageView view, int color) throws InterruptedException {
        // Stays 0 until a BitmapDrawable appears; close(0, RED) sums to 255, so an unloaded view
        // makes the caller's assertion fail.
        int shown = 0;
        // At most 100 rounds of 20 ms sleep plus an idle, stopping early once the centre pixel is
        // close to the expected colour; the last pixel seen is returned either way.
        for (int i = 0; i < 100 && !close(shown, color); i++) {
            Thread.sleep(20);
            idle();
            if (view.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            }
        }
        return shown;
    }

    private static boolean close(int a, int b) {
        // Alpha is ignored; for example RED (255,0,0) against (250,5,3) sums to 5+5+3 = 13, under
        // 30, so it counts as close.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    /** Plays the system: it recreates the app while the camera is in front, then hands the photo to the new one. */
    private void takePhotoWhileRecreated(int color) throws Exception {
        // The next activity started for a result must be the camera; the photo is written to the
        // file named in EXTRA_OUTPUT, as a camera app would.
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        image(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        // The result goes to the recreated instance with null data, so the screen has to find the
        // photo through the output location rather than the result intent.
        main = controller.recreate().get();
        shadowOf(main).callOnActivityResult(camera.requestCode, android.app.Activity.RESULT_OK, null);
        idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void job25ProfileShowsNamePhotoAndActivitiesNewestFirstAndDeletes() throws Exception {
        String uid = signUp("Ann");
        dp.uploadUserImage(uid, image("face.jpg", Color.RED), got::add);
        // Days 3, 9 and 5 are added out of order, each at day × 86,400,000 ms after the epoch, so
        // a newest-first list must read 9, 5, 3.
        for (int day : new int[] {3, 9, 5}) {
            Activity a = new Activity();
            a.setUserId(uid);
            a.setTitle("Cook " + day);
            a.setDate(new Date(day * 86_400_000L));
            dp.createActivity(a, got::add);
        }
        idle();

        View profile = openProfileTab();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.lblName)).getText().toString());
        assertTrue(close(Color.RED, shown(profile.findViewById(R.id.profileImage), Color.RED)));
        // The empty label is hidden because the user has activities.
        assertEquals(View.GONE, profile.findViewById(R.id.lblNoActivities).getVisibility());
        RecyclerView list = profile.findViewById(R.id.listView);
        // All three rows are laid out, so the first and third children are the newest and oldest.
        assertEquals(3, list.getChildCount());
        assertEquals("Cook 9", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Cook 3", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        // Deletes the row for Cook 9 and confirms, after which both the adapter and the stored
        // list hold two.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        dp.getActivities(uid, got::add);
        idle();
        // The last got entry is the list handed back by getActivities.
        assertEquals(2, ((List<?>) got.get(got.size() - 1)).size());

        // A new account with no activities becomes current, and a freshly built profile shows the
        // empty label.
        signUp("Bo");
        profile = openProfileTab();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lblNoActivities).getVisibility());
    }

    /** Plays FishBun's picker and the system's album: the album hands back the given image. */
    private void pickFromAlbum(Uri picked) {
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, album).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        shadowOf(picker).receiveResult(system, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(main).receiveResult(album, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    @Test
    public void job26EditProfileSavesFieldsAndAlbumOrCameraPhoto() throws Exception {
        String uid = signUp("Ann");
        openProfileTab().findViewById(R.id.btnEditProfile).performClick();
        idle();
        type(R.id.txtName, "Ann Lee");
        type(R.id.txtEmail, "ann@example.com");
        type(R.id.txtPhone, "555 12");
        type(R.id.txtCity, "Aarhus");
        type(R.id.txtState, "Jutland");
        screen().findViewById(R.id.profileImage).performClick();
        // Tapping the photo opens a dialog whose positive answer leads to the album picker.
        answer(DialogInterface.BUTTON_POSITIVE);
        pickFromAlbum(image("album.jpg", Color.BLUE));
        assertTrue(close(Color.BLUE, shown(screen().findViewById(R.id.profileImage), Color.BLUE)));
        screen().findViewById(R.id.btnSave).performClick();
        idle();
        dp.getUser(uid, got::add);
        dp.getUserImage(uid, got::add);
        idle();
        // getUser was called before getUserImage, so the user is second from the end, assuming
        // callbacks arrive in call order.
        User saved = (User) got.get(got.size() - 2);
        assertEquals("Ann Lee|ann@example.com|555 12|Aarhus|Jutland",
            String.join("|", saved.getName(), saved.getEmail(), saved.getPhone(), saved.getCity(), saved.getState()));
        assertNotNull(got.get(got.size() - 1));

        // Permissions are granted only for the camera path; the album path above ran without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen().findViewById(R.id.profileImage).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The first camera attempt is cancelled by delivering RESULT_CANCELED for the started
        // intent; the second takes a green photo across recreation.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        screen().findViewById(R.id.profileImage).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        takePhotoWhileRecreated(Color.GREEN);
        screen().findViewById(R.id.btnSave2).performClick();
        idle();
        // Back returns to the profile, which must show the saved name and the green photo.
        main.onBackPressed();
        idle();
        assertEquals("Ann Lee", ((TextView) screen().findViewById(R.id.lblName)).getText().toString());
        assertTrue(close(Color.GREEN, shown(screen().findViewById(R.id.profileImage), Color.GREEN)));
    }

    /** A saved meat cook with one photo and its cooking data (seconds, 5 raw, 0, core, position, ambient), opened from the list. */
    private View openSavedActivity() throws Exception {
        // The create callback hands back the new id, set on the activity before the uploads and
        // update that refer to it; the idle after the create makes sure it is set.
        String uid = signUp("Ann");
        Activity a = new Activity();
        a.setUserId(uid);
        a.setTitle("Brisket");
        a.setText("Low and slow");
        a.setType("Meat");
        dp.createActivity(a, id -> a.setId((String) id));
        idle();
        dp.uploadActivityImages(a, List.of(image("meat.jpg", Color.RED)), urls -> a.setImages(urls));
        // Three rows of ten values; per the method comment, core is 20, 40, 60 and ambient 100,
        // 150, 200 Celsius.
        dp.uploadActivityCookingData(a, "[[0,1,1,1,1,1,0,20,1,100],[60,2,2,2,2,2,0,40,1,150],[120,3,3,3,3,3,0,60,1,200]]", got::add);
        idle();
        // Both upload callbacks have run by the idle above, so the update stores the image URLs.
        dp.updateActivity(a, got::add);
        idle();
        RecyclerView list = openProfileTab().findViewById(R.id.listView);
        // Opens the detail screen for the only activity.
        list.getChildAt(0).performClick();
        idle();
        return screen();
    }

    private static List<Float> curve(View chart) {
        List<Float> ys = new ArrayList<>();
        // Y values of the first data set only, in entry order.
        for (Entry e : ((LineChart) chart).getData().getDataSets().get(0).getValues()) ys.add(e.getY());
        return ys;
    }

    @Test
    public void job27ActivityDetailShowsTextPhotosChartsAndShares() throws Exception {
        // Fahrenheit display, so the curves read 20 °C → 68, 40 → 104, 60 → 140 and 100 → 212, 150
        // → 302, 200 → 392.
        Configuration.setCelsius(RuntimeEnvironment.getApplication(), false);
        View detail = openSavedActivity();
        assertEquals("Brisket", ((TextView) detail.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Low and slow", ((TextView) detail.findViewById(R.id.txtDescription)).getText().toString());
        assertEquals(R.drawable.icon_food_type_meat, shadowOf(((ImageView) detail.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // The slide show's first child is the ViewPager holding the photos.
        ViewPager slides = (ViewPager) ((ViewGroup) detail.findViewById(R.id.slideShow)).getChildAt(0);
        assertEquals(1, slides.getAdapter().getCount());
        assertTrue(close(Color.RED, shown((ImageView) slides.getChildAt(0), Color.RED)));
        assertEquals(List.of(68f, 104f, 140f), curve(detail.findViewById(R.id.mChart)));
        assertEquals(List.of(212f, 302f, 392f), curve(detail.findViewById(R.id.mChartAmbient)));

        detail.findViewById(R.id.btnFacebook).performClick();
        idle();
        // Without the Facebook app and without a token, sharing only shows this toast.
        assertEquals("Please install Facebook app first.", ShadowToast.getTextOfLatestToast());
        // Signed in with Facebook (and INTERNET granted at install): the SDK's web share dialog opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "fb1", null, null, null, null, null, null, null));
        detail.findViewById(R.id.btnFacebook).performClick();
        // The token is cleared right after the click so the rest of the test runs signed out of
        // Facebook.
        AccessToken.setCurrentAccessToken(null);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("share", web.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("action"));

        // Instagram: the photo takes a moment to load (not in memory), while memory is collected.
        Picasso.get().invalidate((String) ((Activity) screenFragment().getArguments().getSerializable("activity")).getImages().get(0));
        detail.findViewById(R.id.btnInstagram).performClick();
        System.gc();
        Intent chooser = null;
        // Polls up to 100 times at 20 ms for the share to start an activity, since the load
        // finishes off the main thread.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            idle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The shared stream must point at a file that holds data.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void job28EditActivityChangesTextAndPhotos() throws Exception {
        View detail = openSavedActivity();
        // The photo URL saved with the activity, read from the fragment's "activity" argument, for
        // comparison after the edit.
        String oldPhoto = (String) ((Activity) screenFragment().getArguments().getSerializable("activity")).getImages().get(0);
        detail.findViewById(R.id.btnEdit).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen().findViewById(R.id.addPhotoImg).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        takePhotoWhileRecreated(Color.GREEN);
        ViewGroup photos = screen().findViewById(R.id.lvItems);
        // The existing photo plus the new camera photo.
        assertEquals(2, photos.getChildCount());
        // imageAlarmTime is the per-row remove control here; the new photo goes first, then the
        // old one, leaving none.
        photos.getChildAt(1).findViewById(R.id.imageAlarmTime).performClick();
        idle();
        type(R.id.txtName, "Pulled pork");
        type(R.id.txtDescription, "Twelve hours");
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).findViewById(R.id.imageAlarmTime).performClick();
        idle();
        assertEquals(0, photos.getChildCount());
        screen().findViewById(R.id.addPhotoTitle).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // An album photo taken from the addPhotoTitle entry leaves a single blue photo to save.
        pickFromAlbum(image("pork.jpg", Color.BLUE));
        assertEquals(1, photos.getChildCount());
        screen().findViewById(R.id.btnSave).performClick();
        idle();

        assertEquals("Pulled pork", ((TextView) screen().findViewById(R.id.txtName)).getText().toString());
        assertEquals("Twelve hours", ((TextView) screen().findViewById(R.id.txtDescription)).getText().toString());
        ViewPager slides = (ViewPager) ((ViewGroup) screen().findViewById(R.id.slideShow)).getChildAt(0);
        assertTrue(close(Color.BLUE, shown((ImageView) slides.getChildAt(0), Color.BLUE)));
        // After saving, the old photo's file no longer exists at its path.
        assertFalse(new File(Uri.parse(oldPhoto).getPath()).exists());
        dp.getActivities(FirebaseAuth.getInstance().getCurrentUser().getUid(), got::add);
        idle();
        Activity stored = ((List<Activity>) got.get(got.size() - 1)).get(0);
        assertEquals("Pulled pork", stored.getTitle());
        assertEquals(1, stored.getImages().size());
        // The stored activity holds one image whose URL differs from the old one.
        assertNotEquals(oldPhoto, stored.getImages().get(0));
    }
}
