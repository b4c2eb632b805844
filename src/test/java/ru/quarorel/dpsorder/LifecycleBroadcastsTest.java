/*
 * Drives ActivityHistoryDetails, ActivityMain and ActivityProductInfo_ through app-wide
 * broadcasts: feedback pushes under the PUSH action prefix, the system locale change, and the
 * session-loss handling seen when an activity is created. Rating dialogs are answered through the
 * latest AlertDialog, and the sent feedback is polled from the server's /feedback endpoint. Each
 * test first points Settings at TestApp.server(). push idles the main looper after sending, so
 * receivers have run before the assertions read views or dialogs.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class LifecycleBroadcastsTest {
    /**
     * Action prefix; the suffixes FEEDBACK.ORDER, FEEDBACK.DONE and FEEDBACK.SERVICE choose the
     * kind of push.
     */
    private static final String PUSH = "ru.quarorel.dpsorder.shaurma.";

    @Before
    public void pointAtServer() {
        Settings.setHost(TestApp.server().getAddress());
    }

    private static void push(Intent intent) {
        // setPackage limits the broadcast to this app's own package.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Robolectric delivers the broadcast through the main looper, so idling here runs the
        // receivers before push returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the details of order 1001 with the given status code, created, started and resumed.
     */
    private static ActivityHistoryDetails details(int status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityHistoryDetails.class)
                .putExtra(ActivityHistoryDetails.EXTRA_NUMBER, 1001)
                .putExtra(ActivityHistoryDetails.EXTRA_RESTAURANT, "Ресторан на Ленина, 5")
                .putExtra(ActivityHistoryDetails.EXTRA_STATUS, status);
        return Robolectric.buildActivity(ActivityHistoryDetails.class, intent).setup().get();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Rates in the latest dialog, sends, and waits until the server stand-in holds the feedback.
     */
    private static void rateAndSend(int stars, final String expected) throws Exception {
        // The last dialog shown must be the rating dialog with a RatingBar as its view, or the
        // cast fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) shadowOf(dialog).getView()).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending happens off the test thread, so poll /feedback until the JSON fragment appears.
        // The expected string must match the server's field order and spacing exactly.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try (InputStream in = new URL(TestApp.server().getAddress() + "/feedback").openStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(expected);
                }
            }
        });
    }

    @Test
    public void sessionLossSendsEveryActivityButTheExcludedOnesToTheSplash() throws Exception {
        ActivityMain main = (ActivityMain) TestApp.start();
        // Replaces the saved menu with empty lists; the activity creations that follow react to
        // this state.
        RealmManager.getInstance().saveMenu(new ArrayList<>(), new ArrayList<>());

        // With delivery marked unavailable, the details screen survives its creation, so its later
        // finish comes from what happens when ActivityProductInfo_ starts.
        Settings.setDeliveryAvailable(false);
        ActivityHistoryDetails history = details(2);
        ShadowLooper.idleMainLooper();
        assertFalse(history.isFinishing());

        Settings.setDeliveryAvailable(true);
        ActivityProductInfo_ info = Robolectric.buildActivity(ActivityProductInfo_.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With delivery back on, creating the product screen finishes it, starts the splash in a
        // new task and finishes the open details screen as well, while ActivityMain keeps running.
        assertTrue(info.isFinishing());
        Intent splash = shadowOf(info).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), splash.getComponent().getClassName());
        // Tested as a bit, since other flags may be set alongside.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(history.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void orderFeedbackIsRatedSentAndBecomesTheStatus() throws Exception {
        ActivityHistoryDetails activity = details(2);
        push(new Intent(PUSH + "FEEDBACK.ORDER").putExtra("dialogType", 5));
        // The pushed dialogType, 5, becomes the status text through R.string.order_status.
        assertEquals(activity.getString(R.string.order_status, 5), status(activity));
        // Four stars in the dialog opened by that push; the server must record type order with the
        // same dialog type and the rating.
        rateAndSend(4, "{\"type\":\"order\",\"dialog_type\":5,\"rating\":4}");
    }

    @Test
    public void ratingDoneThanksAndSetsStatusThree() {
        ActivityHistoryDetails activity = details(2);
        // The thank-you dialog quotes the pushed id, and the shown status moves from 2 to 3.
        push(new Intent(PUSH + "FEEDBACK.DONE").putExtra("id", 1001));
        assertEquals(activity.getString(R.string.rate_received, 1001),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.order_status, 3), status(activity));
    }

    @Test
    public void serviceCheckNamesTheRestaurantAndOrder() throws Exception {
        details(2);
        push(new Intent(PUSH + "FEEDBACK.SERVICE").putExtra("restaurant_name", "Ресторан на Мира, 12")
                .putExtra("restaurant_number", 1002));
        // The title joins restaurant_name and restaurant_number from the push into one line.
        assertEquals("Оцените обслуживание: Ресторан на Мира, 12, заказ №1002",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        rateAndSend(5, "{\"type\":\"service\",\"restaurant\":\"Ресторан на Мира, 12\",\"order\":1002,\"rating\":5}");
    }

    @Test
    public void localeChangeOffersOneRestartOnTheNextResume() {
        // Created, then paused, so the locale broadcast reaches it while it is not resumed and no
        // dialog appears yet.
        Activity activity = Robolectric.buildActivity(ActivityHistoryDetails.class).setup().pause().get();
        push(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next activity to resume shows the pending restart prompt.
        Activity resumed = Robolectric.buildActivity(ActivityHistoryDetails.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.locale_changed), shadowOf(dialog).getMessage().toString());
        // After the reset, a further activity resuming shows nothing, so the prompt is offered
        // once per change.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ActivityHistoryDetails.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Accepting restarts from the splash with CLEAR_TASK, started by the activity that showed
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(resumed).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void historyTabListsOrdersReloadsOnFeedbackAndOpensDetails() throws Exception {
        final ActivityMain main = (ActivityMain) TestApp.start();
        main.findViewById(R.id.tab_history).performClick();
        ShadowLooper.idleMainLooper();
        final ListView list = main.findViewById(android.R.id.list);
        // The history loads from the server off the main thread, so wait for an adapter with both
        // orders' rows.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 2;
            }
        });
        // Each row is a single text joining number, restaurant and status.
        assertEquals("№1001 · Ресторан на Ленина, 5 · Статус: 2", TestApp.texts(list.getChildAt(0)).get(0));
        assertTrue(main.getCurrentFragment() instanceof FragmentHistory);

        final ListAdapter before = list.getAdapter();
        // A FEEDBACK.DONE push makes the history tab reload, which shows up as a new adapter
        // instance.
        push(new Intent(PUSH + "FEEDBACK.DONE").putExtra("id", 1002));
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != before;
            }
        });

        // The details screen built from the started intent shows the second row's order,
        // restaurant and its status after the reload.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(ActivityHistoryDetails.class, details).setup().get();
        assertEquals(TestApp.texts(opened.findViewById(android.R.id.content)),
                java.util.Arrays.asList("Заказ №1002", "Ресторан на Мира, 12", "Статус: 4"));
    }
}
