/*
 * Drives the support tab of the main activity end to end under Robolectric, against a web API
 * server started before each test and stopped after it. Each test opens a fresh MainActivity,
 * switches to the contact tab and waits for five support rows. It then taps rows by their visible
 * titles and checks the pages, the videos grid, the browser intents and the contact form. Requests
 * and image loads finish off the main thread, so every check goes through await, which alternates
 * idling the main looper with short real sleeps until a condition holds. The helpers find, count
 * and firstImageLoaded walk the view tree recursively.
 */
package dk.rallara.Fragments.Support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smarteist.autoimageslider.SliderLayout;
import com.squareup.picasso.PicassoProvider;

import dk.rallara.MainActivity;
import dk.rallara.R;

import host.webapi.WebApiServer;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import utilities.Utilities;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Started in startServer and stopped in stopServer; the contact tests read what it received
     * through feedback().
     */
    private WebApiServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = WebApiServer.start();
        // No holder connected, whatever an earlier test left.
        utilities.Connector.resetInstance();
        // Clears the firmware version kept in Device's companion so no value from an earlier test
        // carries over.
        models.Device.Companion.setFirmwareVersion(null);
        // The system creates the manifest's providers as the app starts; Robolectric on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "da")
    public void supportPagesInTheDeviceLanguageOpenTextImagesNestedPagesAndLinks() {
        openSupportTab();
        tap("Brug af termometeret");
        // The page body arrives asynchronously, so the text view is awaited rather than looked up
        // once.
        TextView text = await(() -> view(R.id.txtText));
        assertTrue(text.getText().toString().contains("Stik proben ind i den tykkeste del"));
        SliderLayout slides = activity.findViewById(R.id.slideShow);
        // The slideshow must hold exactly two image views; count includes every ImageView anywhere
        // below the slider.
        await(() -> count(slides, ImageView.class) == 2);
        // Images load in the background, so this waits until the ImageView found along the
        // first-child chain has a drawable.
        await(() -> firstImageLoaded(slides));

        // System back returns to the support list so the next row can be tapped.
        activity.onBackPressed();
        tap("Spørgsmål og svar");
        await(() -> find(activity.findViewById(R.id.rootLayout), "Hvor længe holder batteriet?"));
        assertEquals("Spørgsmål og svar", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText());

        // The toolbar's back button is used here, unlike the system back above, so both routes
        // back to the list are exercised.
        activity.findViewById(R.id.btnBack).performClick();
        tap("Brugsanvisning");
        // The manual row opens no page inside the app; it must start an ACTION_VIEW intent with
        // the manual's address on the local server port.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8089/manual.html", browser.getDataString());
    }

    @Test
    public void videosGridShowsTheTagsVideosAndATapOpensTheVideo() {
        openSupportTab();
        tap("Videos");
        GridView grid = await(() -> view(R.id.grid));
        // Two videos are expected, and index 1 is the second cell.
        await(() -> grid.getChildCount() == 2);
        View cell = grid.getChildAt(1);
        assertEquals("Cleaning the probe", ((TextView) cell.findViewById(R.id.title)).getText().toString());

        // Clicks position 1 with id 1, which must start a view intent whose address ends with that
        // video's id.
        grid.performItemClick(cell, 1, 1);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().endsWith("watch?v=Tz7mQw2Lp0K"));
    }

    @Test
    public void contactFormSendsTheMessageShowsSentAndCloses() throws Exception {
        openSupportTab();
        send("Ann", "ann@example.com", "The probe reads 2 degrees high.");
        // getLatestAlertDialog returns null until a dialog appears, so await keeps polling until
        // the sent dialog exists.
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(activity.getString(R.string.feedback_sent), shadowOf(dialog).getMessage().toString());

        // The first entry the server kept holds every field of the form plus the platform and the
        // app version.
        JSONObject kept = server.feedback().get(0);
        assertEquals("Ann", kept.getString("name"));
        assertEquals("ann@example.com", kept.getString("email"));
        assertEquals("The probe reads 2 degrees high.", kept.getString("message"));
        assertEquals("android", kept.getString("platform"));
        assertEquals(Utilities.getVersion(), kept.getString("version"));

        // Confirming must close the form: the send button is gone, FLAG_NOT_TOUCHABLE is cleared,
        // and the Contact us row is visible again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(view(R.id.btnSend));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNotNull(find(activity.findViewById(R.id.rootLayout), "Contact us"));
    }

    @Test
    public void emptyFieldsAndNoServerAnswerShowError() {
        openSupportTab();
        // With empty email and message the app refuses with an Error dialog and nothing reaches
        // the server.
        send("Ann", "", "");
        AlertDialog refused = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Error", shadowOf(refused).getMessage().toString());
        assertTrue(server.feedback().isEmpty());

        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the server stopped, a complete message gets no answer, which must also end in
        // Error.
        server.stop();
        idle();
        send("Ann", "ann@example.com", "Hello");
        // The supplier returns null while the latest dialog is still the refused one, so await
        // waits for a new dialog.
        AlertDialog failed = await(() -> ShadowAlertDialog.getLatestAlertDialog() != refused
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals("Error", shadowOf(failed).getMessage().toString());

        // The dialog closed by back, then the form left by back while sending: touches come back.
        failed.onBackPressed();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        view(R.id.btnSend).performClick();
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Without a server the support tab shows no pages and no loader.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_contact).performClick();
        // Waits until the list exists and the progress view is GONE; the list must then have no
        // items.
        await(() -> view(R.id.listView) != null && view(R.id.progress).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) view(R.id.listView)).getAdapter().getItemCount());
    }

    /**
     * Builds a new MainActivity, which replaces the activity field, switches to the contact tab
     * and blocks until the support list shows five rows; every test calls this first.
     */
    private void openSupportTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_contact).performClick();
        await(() -> ((RecyclerView) view(R.id.listView)).getChildCount() == 5);
    }

    /**
     * Opens the contact form and fills it; only the name field is awaited and the other two are
     * read right after it. The click is not idled, so callers await its result.
     */
    private void send(String name, String email, String message) {
        tap("Contact us");
        ((TextView) await(() -> view(R.id.txtName))).setText(name);
        ((TextView) view(R.id.txtEmail)).setText(email);
        ((TextView) view(R.id.txtMessage)).setText(message);
        view(R.id.btnSend).performClick();
    }

    /** Taps the support list row titled so, as a finger would (the row's container). */
    private void tap(String title) {
        ((View) await(() -> find(activity.findViewById(R.id.rootLayout), title)).getParent()).performClick();
        // A short idle lets the click's immediate work run before the caller continues.
        idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Advances the main looper's clock by 20 ms and runs the tasks due in that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets background work (JsonRequest, Picasso) run and idles the main looper until there is a result. */
    public static <T> T await(Supplier<T> result) {
        // Up to 300 rounds of 20 ms idling plus 20 ms real sleep, about six seconds of wall time,
        // before failing.
        for (int i = 0; i < 300; i++) {
            idle();
            T value = result.get();
            // Null and Boolean.FALSE both mean not yet, so a supplier may return either a view or
            // a condition; a met condition comes back as Boolean.TRUE.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("not shown in time");
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the given text.
     * Views hidden directly or through an ancestor are skipped, and null means no match.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int count(View v, Class<?> type) {
        // The root counts too if it matches, then every descendant is added.
        int n = type.isInstance(v) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += count(((ViewGroup) v).getChildAt(i), type);
        }
        return n;
    }

    /**
     * Follows only the first child at each level down to an ImageView; a leaf that is not an
     * ImageView, or an empty group, gives false.
     */
    private static Boolean firstImageLoaded(View v) {
        if (v instanceof ImageView) {
            return ((ImageView) v).getDrawable() != null;
        }
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && firstImageLoaded(((ViewGroup) v).getChildAt(0));
    }
}
