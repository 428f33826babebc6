/*
 * Exercises DataProvider end to end under Robolectric: signs up a user with FirebaseAuth, stores
 * and reads back a User, creates an Activity, uploads and reads its cooking data, lists the user's
 * activities and deletes the one created. Each callback result is appended to one list, so the
 * assertions pick results by the order of the calls. idleMainLooper after each step lets the
 * pending callbacks arrive before the next step.
 */
package providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import models.Activity;
import models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void userAndActivityAreStoredReadBackAndTheActivityDeleted() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("profile.test@example.com", "secret1");
        // The idle lets sign-up complete, so getCurrentUser is set on the following lines.
        idleMainLooper();
        DataProvider dp = new DataProvider();
        List<Object> got = new ArrayList<>();

        User user = new User();
        user.setId(auth.getCurrentUser().getUid());
        user.setName("Ann");
        dp.createOrUpdateUser(user, got::add);
        idleMainLooper();
        dp.getUser(user.getId(), got::add);
        idleMainLooper();
        assertEquals("Ann", ((User) got.get(1)).getName());

        Activity activity = new Activity();
        activity.setUserId(user.getId());
        activity.setTitle("Brisket");
        activity.setTemperature(55);
        // createActivity's callback only stores the new id and adds nothing to got, so the
        // upload's result becomes entry 2.
        dp.createActivity(activity, id -> activity.setId(id));
        idleMainLooper();
        dp.uploadActivityCookingData(activity, "[21,40,55]", got::add);
        idleMainLooper();
        // Both reads are issued before a single idle; entry 3 is taken as the cooking data and
        // entry 4 as the list, which relies on the callbacks arriving in call order.
        dp.getActivityCookingData(activity, got::add);
        dp.getActivities(user.getId(), got::add);
        idleMainLooper();
        assertArrayEquals("[21,40,55]".getBytes(), (byte[]) got.get(3));
        Activity read = ((List<Activity>) got.get(4)).get(0);
        assertEquals(activity.getId(), read.getId());
        assertEquals("Brisket", read.getTitle());
        assertEquals(55, read.getTemperature());

        // Entry 5 is the delete's result and entry 6 the listing made after it.
        dp.deleteActivity(activity, got::add);
        idleMainLooper();
        dp.getActivities(user.getId(), got::add);
        idleMainLooper();
        assertTrue(((List<Activity>) got.get(6)).isEmpty());
    }
}
