/*
 * Shows the menu screen: a searchable list of menu items read from the local database, and a
 * horizontal strip of promotions inside a collapsible app bar. init and onResume build the list
 * once the host ActivityMain reports loaded; until then, a LOAD_COMPLETED broadcast triggers the
 * build, and a PROMOTIONS_RELOAD broadcast refills the strip. Typing in the search field passes
 * through a delayed background task that stores the query and then calls loadData on the UI
 * thread. loadData filters for favourites, picks which empty view to show and scrolls to the
 * category in Settings.category. Settings.category and the activity's pending promo and cuisine
 * selections are shared state that this class reads, and it clears the two pending selections.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.kodmap.library.kmrecyclerviewstickyheader.KmRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.MenuItemsAdapter;
import ru.quarorel.dpsorder.adapters.PromoAdapter;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_main_page)
public class FragmentMainPage1337 extends BaseDPSOrderFragment {
    /**
     * Replaced by a new adapter on every loadData and null until the first one, which is why
     * onResume checks it before notifying.
     */
    private MenuItemsAdapter pizzaAdapter;
    @ViewById
    KmRecyclerView list;
    @ViewById
    TextView empty;
    @ViewById
    LinearLayout empty_layout;
    @ViewById(R.id.recycle_picker)
    RecyclerView recycle_picker;
    @ViewById(R.id.app_bar)
    AppBarLayout appBar;
    @ViewById
    View progress;
    @ViewById
    EditText search;

    /**
     * The background task and cancelAll use this same id, so a new keystroke can cancel a search
     * that has not yet started.
     */
    private static final String MENU_SEARCH_ID = "menu_search";

    /**
     * Recreated together with the adapter in loadData; while it is null, getCurrentMenuCategory
     * treats the list as having no visible row.
     */
    private LinearLayoutManager menuLayoutManager;
    /**
     * Set once the list is built, by init, LOAD_COMPLETED or onResume. onResume builds the list
     * while this is still false.
     */
    private boolean isMenuListLoaded = false;
    /**
     * The query last handed to runSearch. It is written on the background thread and read on the
     * UI thread in searchTextChanged.
     */
    private String currentSearchQuery = null;

    @AfterViews
    public void init() {
        // setImportantForAutofill exists only from API 26, and this value keeps the list and all
        // its rows out of autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Only the spinner shows at first; loadData later hides it and decides whether the list or
        // an empty view appears.
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        empty_layout.setVisibility(View.GONE);

        // Builds the list at once only when the activity already has its data; otherwise onResume
        // or the LOAD_COMPLETED receiver does it later.
        if (getActivity() instanceof ActivityMain && ((ActivityMain) getActivity()).loaded) {
            isMenuListLoaded = true;
            initListViewPizza();
        }

        // Done goes through the same path as typing, so it still waits the 300 ms delay and is
        // skipped when the trimmed text equals the last search. Returning true consumes Done, and
        // other actions fall through to the default handling.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                    searchTextChanged(new SpannableStringBuilder(v.getText()));
                    Utils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.MENU_PAGE);
        BasketModel.getInstance().refreshTexts();
        // Redraws the existing rows after refreshTexts.
        if (pizzaAdapter != null) {
            pizzaAdapter.notifyDataSetChanged();
        }

        // Both receivers are registered on every resume and unregistered only in onDestroy; any
        // exception from registering is swallowed.
        try {
            if (getActivity() != null) {
                getActivity().registerReceiver(broadcastReceiverMenu, new IntentFilter("ru.quarorel.dpsorder.shaurma.LOAD_COMPLETED"));
            }
        } catch (Exception e) {
        }

        try {
            if (getActivity() != null) {
                getActivity().registerReceiver(broadcastReceiverPromo, new IntentFilter("ru.quarorel.dpsorder.shaurma.PROMOTIONS_RELOAD"));
            }
        } catch (Exception e) {
        }

        // When data is loaded, the NEW_ACTIONS build flag decides whether the strip is filled or
        // collapsed. The list is built here only if nothing has built it yet.
        if (getActivity() instanceof ActivityMain && ((ActivityMain) getActivity()).loaded) {
            if (BuildConfig.NEW_ACTIONS) {
                onActionsLoad();
            } else {
                hidePromotionLayout();
            }
            if (!isMenuListLoaded) {
                initListViewPizza();
            }
        }
    }

    /**
     * After the 300 ms delay, runs on a background thread unless searchTextChanged cancels it
     * first. loadData reads the search field again rather than query, so the list matches the text
     * present when it runs.
     */
    @Background(delay = 300, id = MENU_SEARCH_ID)
    void runSearch(@NonNull final String query) {
        currentSearchQuery = query;
        loadData();
    }

    @AfterTextChange(R.id.search)
    void searchTextChanged(final Editable editable) {
        final String query = editable.toString().trim();
        // The comparison uses trimmed text, so adding trailing spaces starts no new search. Null
        // means no search has run yet. A pending search is dropped even when the text is back to
        // the shown query; false leaves an already started task running.
        BackgroundExecutor.cancelAll(MENU_SEARCH_ID, false);
        if (currentSearchQuery == null || !currentSearchQuery.equals(query)) {
            runSearch(query);
        }
    }

    @Click(R.id.search_clear)
    void searchClear() {
        // Clearing the text fires searchTextChanged through the text watcher. If the last search
        // was "soup", the query becomes "", differs from it, and the full list reloads.
        search.setText("");
    }

    @UiThread
    public void refresh() {
        // Posted to the UI thread. It needs loadData to have run, since pizzaAdapter is used
        // without a null check.
        pizzaAdapter.notifyDataSetChanged();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void initListViewPizza() {
        isMenuListLoaded = true;
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        if (BuildConfig.NEW_ACTIONS) {
            onActionsLoad();
        } else {
            hidePromotionLayout();
        }
        loadData();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void goToCategory() {
        // A null favourites flag counts as a normal category. For a normal category, the app bar
        // collapses and the category's first row is placed menu_header_height pixels below the top
        // of the list. For the favourites category nothing scrolls, because loadData has already
        // filtered the list.
        if (Settings.category != null && (Settings.category.getFavorites() == null || !Settings.category.getFavorites())) {
            appBar.setExpanded(false);
            menuLayoutManager.scrollToPositionWithOffset(pizzaAdapter.getScrollPosition(Settings.category.getId()), (int) getResources().getDimension(R.dimen.menu_header_height));
        }
    }

    @Touch({R.id.main_layout, R.id.empty_layout})
    boolean main_layout(View v, MotionEvent event) {
        // Hides the keyboard on press or drag. Returning false leaves the event unconsumed, so
        // normal touch handling of the view continues.
        if (getActivity() != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
            Utils.hideKeyboard(getActivity());
        }
        return false;
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    void onActionsLoad() {
        // The strip is made scrollable and expanded before the saved actions are checked; nothing
        // more is done when there are no saved actions or no context.
        showPromotionLayout();
        final List actionsList = RequestManager.getInstance().getSavedActions();
        Utils.hideProgress();
        if (actionsList != null && getContext() != null) {
            try {
                // Copies the saved list, so the adapter gets its own ArrayList.
                ArrayList actions = new ArrayList<>(actionsList);
                recycle_picker.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext()));
                PromoAdapter promoAdapter = new PromoAdapter(this, actions);
                recycle_picker.setAdapter(promoAdapter);
                if (getActivity() instanceof ActivityMain) {
                    int selected = ((ActivityMain) getActivity()).getPromoAction();
                    // The code treats -1 as no pending promotion; any other value opens that
                    // promotion in the strip.
                    if (selected != -1) {
                        promoAdapter.showPromotion(selected);
                        ((ActivityMain) getActivity()).setPromoAction(-1);  // opened once
                    }
                }
            } catch (Exception e) {
                // A failure while setting up the strip is only logged and leaves the menu list as
                // it was.
                e.printStackTrace();
            }
        }
    }

    @Click(R.id.back)
    void onBackClick() {
        if (getActivity() != null) {
            ((ActivityMain) getActivity()).onBackMenu();
        }
    }

    @NonNull
    public String getSearchQuery() {
        // Returns the trimmed text, so "  soup " searches for "soup" and a blank field gives "".
        return search.getText().toString().trim();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    void loadData() {
        // The spinner is hidden before the activity check, so it also goes away when the method
        // returns early.
        List<MenuCategoryItem> menuItemsList = RealmManager.getInstance().searchMenuItems(getSearchQuery());
        progress.setVisibility(View.GONE);

        if (getActivity() == null) {
            return;
        }

        pizzaAdapter = new MenuItemsAdapter(getActivity(), getSearchQuery());
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            // Favourites mode keeps only favourite items: out of 5 results with 2 favourites, 3
            // are removed and 2 shown. Iterator.remove needs the list from searchMenuItems to
            // support removal.
            Iterator<MenuCategoryItem> it = menuItemsList.iterator();
            while (it.hasNext()) {
                if (!Settings.getIsFavorite(it.next().getId())) {
                    it.remove();
                }
            }
            // An empty favourites list shows empty_layout, while an empty normal search shows the
            // empty text instead.
            if (Utils.isEmpty(menuItemsList)) {
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        } else {
            if (Utils.isEmpty(menuItemsList)) {
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        }

        pizzaAdapter.buildItems(menuItemsList);
        // A fresh layout manager goes with each new adapter, so menuLayoutManager always describes
        // the list currently shown.
        menuLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(menuLayoutManager);

        // Removing from the highest index down keeps the remaining indices valid, and leaves the
        // list with no decorations before the new adapter is set.
        for (int i = list.getItemDecorationCount() - 1; i >= 0; i--) {
            list.removeItemDecorationAt(i);
        }

        list.setAdapter(pizzaAdapter);

        // Runs after setAdapter, so the scroll position comes from the items just built.
        goToCategory();

        if (getActivity() != null) {
            // A pending cuisine is opened once and then cleared, so a later load does not open it
            // again.
            Integer selectedCuisineId = ((ActivityMain) getActivity()).getSelectedCuisineId();
            if (selectedCuisineId != null) {
                ((ActivityMain) getActivity()).onItemClick(RealmManager.getInstance().getMenuCategory(selectedCuisineId));
                ((ActivityMain) getActivity()).setSelectedCuisineId(null);
            }
        }
    }

    /**
     * Rebuilds the list when the LOAD_COMPLETED broadcast arrives; exceptions are logged rather
     * than thrown.
     */
    private BroadcastReceiver broadcastReceiverMenu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                initListViewPizza();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Refills the promotion strip on a PROMOTIONS_RELOAD broadcast; exceptions are logged rather
     * than thrown.
     */
    private BroadcastReceiver broadcastReceiverPromo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onActionsLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering either receiver or from stopping PositionManager are
        // swallowed, because all three calls share one try block.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiverMenu);
                getActivity().unregisterReceiver(broadcastReceiverPromo);
            }
            PositionManager.getInstance().stop();
        } catch (Exception e) {

        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void hidePromotionLayout() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) recycle_picker.getLayoutParams();
        // Scroll flags of 0 keep the strip from scrolling away with the list. Together with
        // collapsing the app bar, this hides the strip.
        params.setScrollFlags(0);
        recycle_picker.setLayoutParams(params);
        appBar.setExpanded(false);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showPromotionLayout() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) recycle_picker.getLayoutParams();
        // SCROLL_FLAG_SCROLL lets the strip scroll off with the list, and the app bar opens
        // expanded. The params are set again so the change takes effect.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        recycle_picker.setLayoutParams(params);
        appBar.setExpanded(true);
    }

    @Nullable
    public MenuCategory getCurrentMenuCategory() {
        // In favourites mode the selected category is returned as it is. Otherwise the category
        // comes from the first fully visible row, and NO_POSITION (no layout manager yet, or no
        // fully visible row) gives null.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            return Settings.category;
        }
        int firstItem = menuLayoutManager != null ? menuLayoutManager.findFirstCompletelyVisibleItemPosition() : RecyclerView.NO_POSITION;
        if (firstItem == RecyclerView.NO_POSITION) {
            return null;
        }
        return RealmManager.getInstance().getMenuCategory(pizzaAdapter.getCurrentCategoryIdForItemAfter(firstItem));
    }

    /**
     * Horizontal, non-reversed layout manager for the promotion strip whose smooth scrolls end
     * with the target item at the strip's start edge.
     */
    public static class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        LinearLayoutManagerWithSmoothScroller(@NonNull Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(@NonNull RecyclerView recyclerView, @Nullable RecyclerView.State state, int position) {
            // Each call builds a new scroller aimed at position.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class TopSnappedSmoothScroller extends LinearSmoothScroller {

            TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Takes the scroll direction from the outer layout manager.
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Aligns the target's start with the strip's start, instead of scrolling just far
                // enough to bring it into view.
                return SNAP_TO_START;
            }
        }
    }
}
