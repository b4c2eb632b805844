/*
 * Exercises FragmentMainPage inside ActivityMain: the header-grouped MenuItemsAdapter, the delayed
 * search box, basket counters, option dialogs, favourites and keyboard hiding. Each test first
 * clears the basket of the product ids used here. open then starts the app and clicks a category,
 * caching main, page and list for the helpers. row scrolls until a named item is attached, tap
 * clicks a view in it and stores the time in tapped so idleUntil can advance the clock relative to
 * it, and backgroundRuns swaps the AndroidAnnotations BackgroundExecutor to count the searches
 * that actually start.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import ru.quarorel.dpsorder.adapters.MenuItemsAdapter;
import ru.quarorel.dpsorder.fragments.FragmentCategories;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;

/**
 * The menu page as a user reaches it: the app started, a category picked in the categories list.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPageTest {
    private ActivityMain main;
    private FragmentMainPage page;
    private RecyclerView list;
    /**
     * Uptime of the last tap; counter timeouts are checked relative to it, not to the start of the
     * test.
     */
    private long tapped;

    @Before
    public void emptyBasket() {
        // The product ids these tests put in or tap; BasketModel is a singleton, so counts would
        // otherwise carry over between tests.
        for (int id : new int[]{101, 102, 103, 104, 201, 202, 203, 301, 302, 303}) {
            BasketModel.getInstance().removeProductFully(new BasketProductModel(id));
        }
    }

    /** Starts the app and picks the category at index in the categories list. */
    private void open(int index) throws Exception {
        main = (ActivityMain) TestApp.start();
        ListView categories = main.findViewById(android.R.id.list);
        categories.performItemClick(categories.getChildAt(index), index, index);
        // The fragment swap runs through the main looper, so idle before reading the current
        // fragment and its list.
        ShadowLooper.idleMainLooper();
        page = (FragmentMainPage) main.getCurrentFragment();
        list = main.findViewById(R.id.list);
    }

    /** The row of the named item, scrolling down to it. */
    private View row(String name) {
        // Up to ten 100 px scrolls before giving up; recycled rows are detached, so only the
        // children in view are searched.
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Header rows have no pizzaName view, hence the null check.
                TextView text = list.getChildAt(i).findViewById(R.id.pizzaName);
                if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
            }
            list.scrollBy(0, 100);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError(name + " not shown");
    }

    /** Lets the clock run to ms after the last tap. */
    private void idleUntil(long ms) {
        // idleFor takes the remaining time: tapped at 5000 with ms 2000 and the clock at 5600
        // advances 1400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tapped + ms - SystemClock.uptimeMillis()));
    }

    private void tap(String name, int id) {
        row(name).findViewById(id).performClick();
        // Taken after the click, so delays the tap starts are measured from this moment.
        tapped = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper();
    }

    private static int inBasket(int id) {
        // Count for the id with every other filter null or false, unlike the option-specific count
        // used for Маргарита.
        return BasketModel.getInstance().getProductCount(id, null, false, null, null, null);
    }

    private static void put(int id, int count) {
        BasketProductModel product = new BasketProductModel(id);
        product.setCount(count);
        BasketModel.getInstance().addProduct(product);
    }

    /** A closing counter slides out to nothing; the next bind hides it. */
    private boolean counterOpen(String name) {
        View counter = row(name).findViewById(R.id.countLayout);
        return counter.getVisibility() == View.VISIBLE && counter.getAlpha() > 0;
    }

    private static int color(TextView label) {
        // Labels draw on a GradientDrawable, and its default colour is the fill compared in the
        // tests.
        return ((GradientDrawable) label.getBackground()).getColor().getDefaultColor();
    }

    private InputMethodManager keyboard() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard for the search field, so a test can check that a later action
        // hides it.
        imm.showSoftInput(main.findViewById(R.id.search), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        return imm;
    }

    /** Counts the tasks that the app's background executor runs from now on. */
    private static AtomicInteger backgroundRuns() {
        final AtomicInteger runs = new AtomicInteger();
        // A four-thread pool replaces the app's background executor. beforeExecute runs only for
        // tasks that reached a thread, and cancelled ones are skipped, so a search replaced before
        // it ran is not counted.
        BackgroundExecutor.setExecutor(new ScheduledThreadPoolExecutor(4) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                // The cast holds because ScheduledThreadPoolExecutor wraps every submitted task in
                // a Future.
                if (!((Future<?>) task).isCancelled()) runs.incrementAndGet();
            }
        });
        return runs;
    }

    /** Waits past the search delay for a new adapter, and returns it. */
    private RecyclerView.Adapter<?> searched(final RecyclerView.Adapter<?> before) throws Exception {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Search replaces the adapter instead of filtering it in place, so a different
                // instance marks that a search finished.
                return list.getAdapter() != before;
            }
        });
        return list.getAdapter();
    }

    /** Lets a search that should not run have its time, and checks it did not. */
    private void noSearch(RecyclerView.Adapter<?> shown) throws Exception {
        // 500 ms is past the 300 ms search delay plus time for the background work; the idle then
        // applies any result posted back.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void rowsAreGroupedUnderAPinnedHeader() throws Exception {
        // Put in before the page opens, so the Пепперони row shows 2 шт.
        put(102, 2);
        open(0);
        assertEquals(1, list.getItemDecorationCount());
        page.initListViewPizza();  // as LOAD_COMPLETED does
        ShadowLooper.idleMainLooper();
        // Rebuilding the list must not add a second pinned-header decoration.
        assertEquals(1, list.getItemDecorationCount());
        MenuItemsAdapter adapter = (MenuItemsAdapter) list.getAdapter();
        assertEquals(13, adapter.getItemCount());
        // One header view, rebound for each header position in turn.
        TextView header = (TextView) LayoutInflater.from(main).inflate(adapter.getHeaderLayout(0), list, false);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isHeader(i)) {
                adapter.bindHeaderData(header, adapter.getHeaderPositionForItem(i));
                headers.add(header.getText().toString());
            }
        }
        assertEquals(Arrays.asList("Пицца", "Роллы", "Напитки"), headers);
        // The row's full text, ending with the basket count from the put above.
        assertEquals(Arrays.asList("Пепперони", "30 см", "Пепперони, моцарелла", "Новинка", "Хит", "520.5", "2 шт."),
                TestApp.texts(row("Пепперони")));
        assertTrue(TestApp.texts(row("Маргарита")).contains("В корзину"));
        // short labels recolour label_background; a long pair draws the second through Utils
        TextView label = row("Маргарита").findViewById(R.id.label), label2 = row("Маргарита").findViewById(R.id.label2);
        assertEquals(Color.parseColor("#E53935"), color(label));
        assertEquals(Color.parseColor("#43A047"), color(label2));
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        // Colours follow each label's value, not its slot: #E53935 is Маргарита's first label and
        // Пепперони's second.
        assertEquals(Color.parseColor("#1E88E5"), color((TextView) row("Пепперони").findViewById(R.id.label)));
        assertEquals(Color.parseColor("#E53935"), color((TextView) row("Пепперони").findViewById(R.id.label2)));
        assertEquals(Color.parseColor("#8E24AA"), color((TextView) row("Четыре сыра").findViewById(R.id.label)));
        // With one label, the second is INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, row("Четыре сыра").findViewById(R.id.label2).getVisibility());
        // After scrolling 600 px down, the header for the top child's adapter position names the
        // category a pinned header would show.
        list.scrollBy(0, 600);  // a row of Роллы on top
        adapter.bindHeaderData(header, adapter.getHeaderPositionForItem(list.getChildAdapterPosition(list.getChildAt(0))));
        assertEquals("Роллы", header.getText().toString());
    }

    @Test
    public void searchFiltersByNameAfterADelay() throws Exception {
        open(0);
        EditText search = main.findViewById(R.id.search);
        RecyclerView.Adapter<?> all = list.getAdapter();
        AtomicInteger searches = backgroundRuns();
        // Three changes in a row, each restarting the delay, so only the last one, пепп, should
        // search.
        for (String typed : new String[]{"п", "пе", "пепп"}) search.setText(typed);
        ShadowLooper.idleMainLooper();
        assertSame(all, list.getAdapter());  // nothing before 300 ms
        RecyclerView.Adapter<?> found = searched(all);
        // Two rows: the Пицца header and Пепперони.
        assertEquals(2, found.getItemCount());
        assertEquals("Пепперони", ((TextView) list.getChildAt(1).findViewById(R.id.pizzaName)).getText().toString());
        // Waiting past another delay shows that none of the earlier texts searched late: one
        // search in total.
        Thread.sleep(400);
        assertEquals(1, searches.get());

        // Clearing also searches and brings back all 13 rows as a new adapter.
        main.findViewById(R.id.search_clear).performClick();
        assertEquals(13, searched(found).getItemCount());

        InputMethodManager imm = keyboard();
        search.setText("суши");
        // DONE hides the keyboard; суши matches nothing here, so the empty view replaces the list.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.empty).isShown());
        assertFalse(list.isShown());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void priceTapAndCounterFillTheBasket() throws Exception {
        open(1);
        // A price tap puts Калифорния in at 2, its minimum, and opens the counter.
        tap("Калифорния", R.id.price_conteiner);
        assertEquals(2, inBasket(202));
        assertTrue(counterOpen("Калифорния"));
        // performClick returns true, so the counter handles taps itself.
        assertTrue(row("Калифорния").findViewById(R.id.countLayout).performClick());
        tap("Калифорния", R.id.plus);
        assertEquals(3, inBasket(202));
        // 2000 ms after the plus tap; the counter stays open past the first tap's timeout because
        // each later tap restarts the wait.
        idleUntil(2000);
        tap("Калифорния", R.id.minus);
        assertEquals(2, inBasket(202));
        idleUntil(2000);  // the first taps' timers have run out
        assertTrue(counterOpen("Калифорния"));
        // Minus from the minimum of 2 removes the item entirely, and plus then jumps straight back
        // to 2, not 1.
        tap("Калифорния", R.id.minus);
        assertEquals(0, inBasket(202));
        tap("Калифорния", R.id.plus);
        assertEquals(2, inBasket(202));
        idleUntil(2900);
        assertTrue(counterOpen("Калифорния"));
        // The counter closes between 2900 and 3500 ms after the last tap.
        idleUntil(3500);
        assertFalse(counterOpen("Калифорния"));
        // Once closed, the row's in_count shows the basket count.
        assertEquals("2 шт.", ((TextView) row("Калифорния").findViewById(R.id.in_count)).getText().toString());
    }

    @Test
    public void itemsWithChoicesAskForAnOption() throws Exception {
        // One item already in the basket, below the minimum, so the first pick tops it up to 2 and
        // the second adds 2 more, giving 4.
        put(103, 1);
        open(0);
        tap("Четыре сыра", R.id.price_conteiner);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, inBasket(103));  // topped up to the minimum
        tap("Четыре сыра", R.id.price_conteiner);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(4, inBasket(103));  // the minimum again
        tap("Маргарита", R.id.price_conteiner);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The second option stores Маргарита under that option's name, found only with the option
        // filter on.
        assertEquals(1, BasketModel.getInstance().getProductCount(101, "Традиционное тесто", true, null, null, null));
    }

    @Test
    public void heartsAreRememberedAndListedInFavourites() throws Exception {
        open(0);
        // The heart marks the item as a favourite and shows fav_icon on its row.
        tap("Маргарита", R.id.imageLike);
        assertTrue(row("Маргарита").findViewById(R.id.fav_icon).isShown());
        // Index 3, Избранное, lists only the favourites: a Пицца header and Маргарита, 2 rows.
        open(3);
        assertEquals(Arrays.asList("Пицца"), TestApp.texts(list.getChildAt(0)));
        assertEquals(2, list.getAdapter().getItemCount());
        // The page's current category is the favourites one, even though the header above
        // Маргарита reads Пицца.
        assertEquals("Избранное", page.getCurrentMenuCategory().getName());
        assertTrue(row("Маргарита").findViewById(R.id.fav_icon).isShown());
        // Unhearting the only favourite empties the page; the empty layout appears asynchronously,
        // hence the wait.
        tap("Маргарита", R.id.imageLike);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.empty_layout).isShown();
            }
        });
        assertFalse(list.isShown());
    }

    @Test
    public void infoAreaOpensTheItemsDetails() throws Exception {
        open(0);
        // info_la opens ActivityProductInfo_; the activity is built from the started intent and
        // shows the item's texts without the labels and count.
        tap("Пепперони", R.id.info_la);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProductInfo_.class.getName(), next.getComponent().getClassName());
        ActivityProductInfo info = Robolectric.buildActivity(ActivityProductInfo_.class, next).setup().get();
        assertEquals(Arrays.asList("Пепперони", "30 см", "Пепперони, моцарелла", "520.5"),
                TestApp.texts(info.findViewById(android.R.id.content)));
    }

    @Test
    public void pickedCategoryIsOnTopAndBackReturns() throws Exception {
        open(2);
        assertEquals(Arrays.asList("Напитки"), TestApp.texts(list.getChildAt(0)));
        // The Напитки header is on top and its first drink is under it.
        assertEquals("Морс клюквенный", ((TextView) list.getChildAt(1).findViewById(R.id.pizzaName)).getText().toString());
        assertEquals("Напитки", page.getCurrentMenuCategory().getName());
        // Scrolling 200 px up brings Роллы rows to the top, and the current category follows the
        // top of the list.
        list.scrollBy(0, -200);
        assertEquals("Роллы", page.getCurrentMenuCategory().getName());
        main.findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCurrentFragment() instanceof FragmentCategories);
    }

    @Test
    public void touchingThePageHidesTheKeyboard() throws Exception {
        // Index 3 shows empty_layout here, which gives a plain view to touch.
        open(3);
        View empty = main.findViewById(R.id.empty_layout);
        assertTrue(empty.isShown());
        InputMethodManager imm = keyboard();
        long now = SystemClock.uptimeMillis();
        // A DOWN touch on the empty layout hides the keyboard.
        empty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        keyboard();
        View page = main.findViewById(R.id.main_layout);
        // The page layout's own touch listener, called with a MOVE, must hide it too.
        shadowOf(page).getOnTouchListener().onTouch(page, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void headersFollowTheOrderOfTheItems() throws Exception {
        main = (ActivityMain) TestApp.start();
        // A bare adapter filled directly, without the page, to check only the header bookkeeping.
        MenuItemsAdapter adapter = new MenuItemsAdapter(main, "");
        RealmManager menu = RealmManager.getInstance();
        // Category 999 with parent 7 is in no loaded menu, so this item gets no header row.
        MenuCategoryItem unknown = new MenuCategoryItem(new JSONObject("{\"id\": 999, \"parent_menu\": 7}"));
        adapter.buildItems(Arrays.asList(menu.getMenuItem(101), menu.getMenuItem(201), menu.getMenuItem(102), unknown));
        List<Boolean> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) headers.add(adapter.isHeader(i));
        // A header starts wherever an item's category differs from the one before it. The unknown
        // item adds a plain row at 6, whose nearest header above is 4.
        assertEquals(Arrays.asList(true, false, true, false, true, false, false), headers);
        assertEquals(4, (int) adapter.getHeaderPositionForItem(6));  // no header of its own
        // Position 2 is the header of item 201's category, id 2.
        assertEquals(2, (int) adapter.getCurrentCategoryIdForItemAfter(2));
        assertEquals(1, adapter.getScrollPosition(1));
        assertEquals(0, adapter.getScrollPosition(3));
        MenuItemsAdapter headless = new MenuItemsAdapter(main, "");
        headless.buildItems(Arrays.asList(unknown));
        // With no header at all, the lookup gives NO_POSITION and the category id is null.
        assertEquals(RecyclerView.NO_POSITION, (int) headless.getHeaderPositionForItem(0));
        assertNull(headless.getCurrentCategoryIdForItemAfter(0));
    }

    @Test
    public void aListBuiltOnLoadCompletedStaysOnResume() throws Exception {
        main = (ActivityMain) TestApp.start();
        ListView categories = main.findViewById(android.R.id.list);
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        // The reload starts before the idle, so the page is created while the menu reload is in
        // flight and builds its list on LOAD_COMPLETED.
        main.reloadMenu();  // the page opens while the menu reloads
        ShadowLooper.idleMainLooper();
        page = (FragmentMainPage) main.getCurrentFragment();
        list = main.findViewById(R.id.list);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        RecyclerView.Adapter<?> built = list.getAdapter();
        FragmentManager fragments = main.getSupportFragmentManager();
        // Dropping the page to STARTED and back to RESUMED replays onResume, and the list the load
        // built must survive it unchanged.
        fragments.beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow();
        ShadowLooper.idleMainLooper();
        assertSame(built, list.getAdapter());
    }

    @Test
    public void leavingBeforeADelayedSearchRunsKeepsTheAppUp() throws Exception {
        open(0);
        ((EditText) main.findViewById(R.id.search)).setText("пепп");
        // Leaving before the 300 ms delay runs out; the sleep lets any pending search fire after
        // the page is gone.
        main.findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCurrentFragment() instanceof FragmentCategories);
    }

    @Test
    public void minimumOrderAndWhichItemsAskForAnOption() throws Exception {
        // One Калифорния already in, below its minimum of 2.
        put(202, 1);
        open(0);
        tap("Пепперони", R.id.price_conteiner);  // a single option goes straight in
        assertEquals(1, inBasket(102));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap("Калифорния", R.id.price_conteiner);  // already in: only the counter opens
        assertEquals(1, inBasket(202));
        tap("Калифорния", R.id.plus);  // tops up to the minimum
        assertEquals(2, inBasket(202));
        tap("Запечённый ролл", R.id.price_conteiner);  // cooking options
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, inBasket(203));
    }

    @Test
    public void onlyAChangedQuerySearches() throws Exception {
        open(0);
        EditText search = main.findViewById(R.id.search);
        search.setText("");  // the first change searches, even for the text shown
        // That first search's adapter is the baseline for the checks that follow.
        RecyclerView.Adapter<?> all = searched(list.getAdapter());
        // Whitespace alone counts as the same query as empty, so nothing searches.
        search.setText("  ");
        noSearch(all);
        // The trailing space still searches, giving 2 rows.
        search.setText("вода ");
        RecyclerView.Adapter<?> water = searched(all);
        assertEquals(2, water.getItemCount());
        // Removing the trailing space leaves the trimmed query unchanged, so no new search runs.
        search.setText("вода");
        noSearch(water);
        // DONE with an unchanged query keeps the same adapter.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertSame(water, list.getAdapter());
    }
}
