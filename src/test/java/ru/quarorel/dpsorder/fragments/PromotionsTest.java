/*
 * Robolectric tests for the promotions strip on the menu page, run against the stub ordering
 * server that TestApp starts. They cover the strip's items, the dialog a tap opens, push
 * broadcasts that reload the promotions and open one, a rebuild after a reload broadcast, and two
 * listeners driven by hand. Each test first sets main, and most also set strip through
 * openMenuPage. The scrollFlags helper reads strip, and push reads main, so neither works before
 * that setup.
 */
package ru.quarorel.dpsorder.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.TestApp;
import ru.quarorel.dpsorder.server.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    /**
     * The broadcast action the push handler listens for; each test also targets the app's own
     * package with setPackage.
     */
    private static final String PUSH = "ru.quarorel.dpsorder.shaurma.PROMOTION_INTENT";

    private ActivityMain main;
    private RecyclerView strip;

    /**
     * Opens the first category, then idles the main looper so the menu page is laid out before
     * recycle_picker is looked up.
     */
    private void openMenuPage() throws Exception {
        main = (ActivityMain) TestApp.start();
        ListView categories = main.findViewById(android.R.id.list);
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        strip = main.findViewById(R.id.recycle_picker);
    }

    /**
     * Works only for android.app.AlertDialog instances; any other dialog throws ClassCastException
     * here.
     */
    private static String title(Dialog dialog) {
        return shadowOf((android.app.AlertDialog) dialog).getTitle().toString();
    }

    /**
     * The cast assumes the strip's parent is an AppBarLayout, so its layout params carry scroll
     * flags.
     */
    private int scrollFlags() {
        return ((AppBarLayout.LayoutParams) strip.getLayoutParams()).getScrollFlags();
    }

    /**
     * Sends a push as the app's push service does.
     */
    private void push(Intent push) {
        // Sent from the application context. ShadowReceiverContext still hands the activity's
        // receiver the activity as its context, and the idle then delivers the broadcast.
        main.getApplication().sendBroadcast(push);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stripShowsThePromotionsAndATapOpensOne() throws Exception {
        openMenuPage();
        // The adapter holds three promotions while only two texts come back, since texts keeps
        // only shown, non-empty text views.
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Вторая пицца в подарок", "Скидка 20% на роллы"), TestApp.texts(strip));
        ImageView image = strip.getChildAt(0).findViewById(R.id.promo_image);
        // With no loaded picture, the first item shows the drawable created from no_image.
        assertEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        strip.getChildAt(1).performClick();
        assertEquals("Скидка 20% на роллы", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("По будням с 12 до 16 часов.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPushReloadsThePromotionsAndOpensItsOneOnce() throws Exception {
        openMenuPage();
        // Promotion 9 is new on the server: only the reload brings it.
        RequestManager.getInstance().getSavedActions().remove(2);
        push(new Intent(PUSH).setPackage(main.getPackageName()).putExtra("promo_action", 9));
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The progress dialog is shown at once, before the reload finishes on worker threads.
        assertTrue(dialogs.get(0) instanceof ProgressDialog);
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogs.size() == 2;
            }
        });
        // Once the reload completes, the progress dialog is closed and the promotion's dialog is
        // second. The strip is back to three items, and getPromoAction is reset to -1 so the
        // promotion is not opened again.
        assertFalse(dialogs.get(0).isShowing());
        assertEquals("Морс за 1 рубль", title(dialogs.get(1)));
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(-1, main.getPromoAction());

        // A push without a promotion reloads them too, and opens none.
        dialogs.get(1).dismiss();
        push(new Intent(PUSH).setPackage(main.getPackageName()));
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // dialogs.get(2) assumes the push's idle already showed a progress dialog; if not,
                // the callable throws out of waitFor.
                return !dialogs.get(2).isShowing();
            }
        });
        // Runs anything posted after the reload, so a wrongly opened dialog would be counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, dialogs.size());
    }

    @Test
    public void aPushOnAnotherTabOpensTheMenuPageAtItsPromotion() throws Exception {
        // No category is opened, so the push itself must switch to FragmentMainPage.
        main = (ActivityMain) TestApp.start();
        RequestManager.getInstance().getSavedActions().remove(2);
        push(new Intent(PUSH).setPackage(main.getPackageName()).putExtra("promo_action", 9));
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogs.size() == 2;
            }
        });
        assertTrue(main.getCurrentFragment() instanceof FragmentMainPage);
        assertEquals("Морс за 1 рубль", title(dialogs.get(1)));
    }

    @Test
    public void promotionsReloadRebuildsTheStripFromTheSavedOnes() throws Exception {
        openMenuPage();
        // Scrolling away first lets the check below show that the rebuild returns to the start.
        strip.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        // Dropping index 0 leaves two saved promotions, so the rebuilt strip has two items.
        RequestManager.getInstance().getSavedActions().remove(0);
        main.sendBroadcast(new Intent("ru.quarorel.dpsorder.shaurma.PROMOTIONS_RELOAD").setPackage(main.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(0, ((LinearLayoutManager) strip.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(Arrays.asList("Скидка 20% на роллы", "Морс за 1 рубль"), TestApp.texts(strip));
    }

    @Test
    public void aFirstPromotionCutOffAtTheEdgeIsBroughtBack() throws Exception {
        openMenuPage();
        LinearLayoutManager layout = (LinearLayoutManager) strip.getLayoutManager();
        // A 50 px shift cuts item 0 at the edge, so item 1 becomes the first fully visible one.
        strip.scrollBy(50, 0);
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());
        // The listener is called directly with all-zero bounds; the idle then runs whatever scroll
        // it posts.
        new RecyclePickerLayoutChangeListener((FragmentMainPage) main.getCurrentFragment())
                .onLayoutChange(strip, 0, 0, 0, 0, 0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void stripScrollsAwayUntilTheListScrollsFromTheTop() throws Exception {
        openMenuPage();
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL, scrollFlags());
        MenuScrollListener listener = new MenuScrollListener((FragmentMainPage) main.getCurrentFragment());
        listener.onScroll(null, 3, 5, 13); // a layout pass, not a scroll
        // After a touch scroll starts, a first visible item of 0 keeps the strip scrollable. A
        // first visible item of 3 clears the flags to 0, which pins it.
        listener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        listener.onScroll(null, 0, 5, 13);
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL, scrollFlags());
        listener.onScroll(null, 3, 5, 13);
        assertEquals(0, scrollFlags());
    }
}
