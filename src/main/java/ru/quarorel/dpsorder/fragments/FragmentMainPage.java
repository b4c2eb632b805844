package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.text.Editable;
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

// класс отображает основную страницу приложения:
// меню с поиском; список позиций меню с категориями; список акций;
@EFragment(R.layout.fragment_main_page)
public class FragmentMainPage extends BaseDPSOrderFragment {
    /**
     * Shared id so cancelAll can drop a pending delayed search before a new one is queued;
     * runSearch is scheduled under the same id.
     */
    private static final String MENU_SEARCH_ID = "menu_search";  // id фоновой задачи для поиска

    @ViewById
    KmRecyclerView list;  // список (пицце-)позиций меню

    @ViewById
    View progress;  // элемент отображения загрузки позиций

    @ViewById
    TextView empty;  // элемент отображения, если список позиций меню пуст

    @ViewById
    LinearLayout empty_layout;  // элемент отображения, если список позиций (избранного) меню пуст

    @ViewById
    EditText search;  // поле для ввода строки поиска

    @ViewById(R.id.app_bar)
    AppBarLayout appBar;  // элемент отображения меню с поиском

    @ViewById(R.id.recycle_picker)
    RecyclerView recycle_picker;  // список акций

    private MenuItemsAdapter pizzaAdapter;  // адаптер для списка позиций меню
    private LinearLayoutManager menuLayoutManager;  // Layout Manager для списка позиций меню
    private boolean isMenuListLoaded = false;  // флаг для того, чтобы понять, был ли загружен список позиций меню
    /**
     * Null until the first search runs, so the first text change always starts a search, even for
     * an empty string.
     */
    private String currentSearchQuery = null;  // текущая строка запроса поиска (которая уже отображена в списке)

    // запустить отображение страницы с основными параметрами:
    // список и поиск меню, акции
    @Override
    public void onResume() {
        super.onResume();

        trackPage(AnalyticsPages.MENU_PAGE);

        // repopulate texts and refresh UI
        BasketModel basketModel = BasketModel.getInstance();
        basketModel.refreshTexts();
        // The adapter exists only after loadData has run; on the first resume it can still be
        // null.
        if (pizzaAdapter != null) pizzaAdapter.notifyDataSetChanged();

        try {
            // Registration errors are ignored so the promo receiver and the list setup below still
            // run.
            if (getActivity() != null) getActivity().registerReceiver(broadcastReceiverMenu, new IntentFilter("ru.quarorel.dpsorder.shaurma.LOAD_COMPLETED"));
        } catch (Exception e) {
            // ignore
        }

        try {
            if (getActivity() != null) getActivity().registerReceiver(broadcastReceiverPromo, new IntentFilter("ru.quarorel.dpsorder.shaurma.PROMOTIONS_RELOAD"));
        } catch (Exception e) {
            // ignore
        }

        // Lists are built here only once ActivityMain reports loaded; otherwise the LOAD_COMPLETED
        // broadcast triggers initListViewPizza later.
        if (getActivity() instanceof ActivityMain && ((ActivityMain)getActivity()).loaded) {
            // The NEW_ACTIONS build flag chooses between showing promotions and collapsing their
            // area.
            if (BuildConfig.NEW_ACTIONS) onActionsLoad();
            else hidePromotionLayout();

            if (!isMenuListLoaded) initListViewPizza();
        }
    }

    // BroadcastReceiver для получения уведомлений об окончании загрузки основной информации
    private BroadcastReceiver broadcastReceiverMenu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Exceptions are caught so a failure while rebuilding the list does not propagate
                // out of onReceive.
                initListViewPizza();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // BroadcastReceiver для получения уведомлений о перезагрузке списка акций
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

    @AfterViews
    public void init() {
        // setImportantForAutofill exists only from API 26 (O); it excludes the list and all its
        // children from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Start in the loading state; loadData later hides progress and picks the list or an empty
        // view.
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        empty_layout.setVisibility(View.GONE);

        if (getActivity() instanceof ActivityMain && ((ActivityMain)getActivity()).loaded) {
            // Set here so that onResume does not build the list a second time.
            isMenuListLoaded = true;
            initListViewPizza();
        }

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard applies the text at once (through the same changed-query
                // check, without the delay) and hides the keyboard; other actions return false
                // to keep default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                    String text = v.getText().toString().trim();
                    if (currentSearchQuery == null || !currentSearchQuery.equals(text)) {
                        BackgroundExecutor.cancelAll(MENU_SEARCH_ID, false);
                        currentSearchQuery = text;
                        loadData();
                    }
                    Utils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    // вызывается, если изменился текст поиска
    @AfterTextChange(R.id.search)
    void searchTextChanged(Editable textEditable) {
        // Trimmed, so "pizza " and "pizza" count as the same query and do not rerun the search.
        String text = textEditable.toString().trim();

        // Only a changed query restarts the search; a pending one is cancelled even when the text
        // is back to the shown query. cancelAll with false removes pending tasks without
        // interrupting one already running.
        BackgroundExecutor.cancelAll(MENU_SEARCH_ID, false);
        if (currentSearchQuery == null || !currentSearchQuery.equals(text)) {
            // schedule a new delayed search
            runSearch(text);
        }
    }

    /**
     * Runs 300 ms after the last change; each keystroke cancels the pending task, so fast typing
     * yields a single search.
     */
    @Background(delay = 300, id = MENU_SEARCH_ID)
    void runSearch(@NonNull String text) {
        // Stored before loading so a repeated change with the same text is skipped.
        this.currentSearchQuery = text;

        // actually refresh
        loadData();
    }

    // вызов, если нажали на значок "Очистка поиска"
    @Click(R.id.search_clear)
    void searchClear() {
        // Empty text fires searchTextChanged, which reloads the full list.
        search.setText("");
    }

    @UiThread
    public void refresh(){
        // Requires loadData to have run first; before that pizzaAdapter is null.
        pizzaAdapter.notifyDataSetChanged();
    }

    // прокрутить список позиций меню к выбранной категории (кроме избранного)
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void goToCategory(){
        // A null favorites flag counts as an ordinary category.
        if (Settings.category != null && (Settings.category.getFavorites() == null || !Settings.category.getFavorites()))
        {
            appBar.setExpanded(false);
            // The offset of menu_header_height leaves the target row that far below the list top.
            menuLayoutManager.scrollToPositionWithOffset(pizzaAdapter.getScrollPosition(Settings.category.getId()), (int)getResources().getDimension(R.dimen.menu_header_height));
        }
    }

    // загрузка списка позиций меню в виде пицц
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void initListViewPizza() {
        isMenuListLoaded = true;
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        // Every list rebuild also reloads or hides promotions.
        if (BuildConfig.NEW_ACTIONS) onActionsLoad();
        else this.hidePromotionLayout();

        loadData();
    }

    // при касании основного layout или пустого списка избранного
    // скрыть клавиатуру
    @Touch({R.id.main_layout, R.id.empty_layout})
    boolean main_layout(View v, MotionEvent event) {
        // Keyboard hides on press and on drag; returning false lets the touch still reach the
        // views.
        if (getActivity() != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
            Utils.hideKeyboard(getActivity());
        }
        return false;
    }

    // горизонтальный LayoutManager с плавной прокруткой к началу элемента
    public static class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        LinearLayoutManagerWithSmoothScroller(@NonNull Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(@NonNull RecyclerView recyclerView, @Nullable RecyclerView.State state, int position) {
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
                // Direction comes from the outer manager, so the scroller follows its horizontal
                // orientation.
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

        }
    }

    // загрузка списка акций
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    void onActionsLoad() {
        // The promo area is shown even when no actions are saved and the method returns early.
        this.showPromotionLayout();

        List actions = RequestManager.getInstance().getSavedActions();
        // Called before the null check so the progress indicator is cleared on both paths.
        Utils.hideProgress();

        if (actions == null || getContext() == null)
        {
            return;
        }

        try {
            // Copy so the adapter does not share the list held by RequestManager.
            ArrayList objects = new ArrayList<>(actions); // copy it
            LinearLayoutManagerWithSmoothScroller promoLayoutManager = new LinearLayoutManagerWithSmoothScroller(getContext());

            recycle_picker.setLayoutManager(promoLayoutManager);
            PromoAdapter promoAdapter = new PromoAdapter(this, objects);
            recycle_picker.setAdapter(promoAdapter);
            recycle_picker.addOnLayoutChangeListener(new RecyclePickerLayoutChangeListener(this));

            if (getActivity() instanceof ActivityMain) {
                int forcedPromo = ((ActivityMain)getActivity()).getPromoAction();

                // -1 means the activity has no promotion to open.
                if (forcedPromo != -1) {
                    promoAdapter.showPromotion(forcedPromo);
                    ((ActivityMain)getActivity()).setPromoAction(-1);  // opened once
                }
            }
        } catch (Exception e) {
            // Errors while building the promo list are only logged.
            e.printStackTrace();
        }
    }

    // нажатие, если нажали на "<" (назад)
    // переход на предыдущий таб
    @Click(R.id.back)
    void onBackClick() {
        // The cast assumes the host activity is ActivityMain.
        if (getActivity() != null) {
            ((ActivityMain) getActivity()).onBackMenu();
        }
    }

    @NonNull
    public String getSearchQuery() {
        return search.getText().toString().trim();
    }

    // основная функция загрузки списка позиций в меню
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    void loadData() {
        // получить список найденных позиций из БД
        List<MenuCategoryItem> items = RealmManager.getInstance().searchMenuItems(getSearchQuery());
        // Progress is hidden before the activity check, so it disappears even when the fragment is
        // detached.
        progress.setVisibility(View.GONE);

        // Without an activity no adapter is created and the list keeps its previous state.
        if (getActivity() == null) return;

        // создание адаптера с учетом строки поиска
        pizzaAdapter = new MenuItemsAdapter(getActivity(), getSearchQuery());
        // если категория избранное => оставить только избранные позиции
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            // Removal goes through the iterator, so the list returned by searchMenuItems must
            // support remove.
            Iterator<MenuCategoryItem> iterator = items.iterator();

            while(iterator.hasNext()) {
                MenuCategoryItem menuItem = iterator.next();

                if (!Settings.getIsFavorite(menuItem.getId())) {
                    iterator.remove();
                }
            }

            // Favorites show empty_layout for an empty result; other categories show the empty
            // text view.
            if (Utils.isEmpty(items)){
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            }
            else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        }
        else
            if (Utils.isEmpty(items)){
                list.setVisibility(View.GONE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
            else {
                list.setVisibility(View.VISIBLE);
                empty_layout.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }

        // Items are built before the adapter is attached to the list.
        pizzaAdapter.buildItems(items);

        // LayoutManager для списка позиций меню
        menuLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(menuLayoutManager);

        // Backward loop so removing index i does not shift indexes still to be visited.
        for (int i = list.getItemDecorationCount() - 1; i >= 0; i--) {  // убрать все декорации списка перед установкой адаптера
            list.removeItemDecorationAt(i);
        }

        list.setAdapter(pizzaAdapter);
        // Needs the adapter and layout manager set just above.
        this.goToCategory();  // прокрутка к выбранной категории

        if (getActivity() != null) {
            Integer selectedCuisine = ((ActivityMain) getActivity()).getSelectedCuisineId();

            // A pending cuisine selection is opened once and then cleared so the next load does
            // not repeat it.
            if (selectedCuisine != null) {
                ((ActivityMain) getActivity()).onItemClick(RealmManager.getInstance().getMenuCategory(selectedCuisine));
                ((ActivityMain) getActivity()).setSelectedCuisineId(null);
            }
        }
    }

    // при закрытии основной страницы приложения
    // отписаться от уведомлений и остановить PositionManager
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister errors are ignored, e.g. a receiver that was never registered throws
        // IllegalArgumentException.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiverMenu);
                getActivity().unregisterReceiver(broadcastReceiverPromo);
            }

            PositionManager.getInstance().stop();
        } catch (Exception e) {
            // ignore
        }
    }

    // скрыть область акций и свернуть AppBar
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void hidePromotionLayout() {
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) recycle_picker.getLayoutParams();
        // Flags 0 pin the promo strip so it no longer scrolls away with the list.
        layoutParams.setScrollFlags(0);
        recycle_picker.setLayoutParams(layoutParams);
        appBar.setExpanded(false);
    }

    // отобразить область акций и развернуть AppBar
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showPromotionLayout() {
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) recycle_picker.getLayoutParams();
        // SCROLL_FLAG_SCROLL lets the strip collapse as the list scrolls.
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        recycle_picker.setLayoutParams(layoutParams);
        appBar.setExpanded(true);
    }

    // получить текущую категорию, которая отображается в меню на данный момент
    @Nullable
    public MenuCategory getCurrentMenuCategory() {
        // Favorites is returned as is, without looking at the scroll position.
        if (Settings.category != null && Settings.category.getFavorites() != null && Settings.category.getFavorites()) {
            return Settings.category;
        }

        // NO_POSITION when no list has been built yet or no row is fully visible.
        int scrollPosition = menuLayoutManager != null ? menuLayoutManager.findFirstCompletelyVisibleItemPosition() : RecyclerView.NO_POSITION;

        if (scrollPosition == RecyclerView.NO_POSITION) {
            return null;
        }

        // The category is looked up via the adapter from the first fully visible row.
        MenuCategory category = RealmManager.getInstance().getMenuCategory(pizzaAdapter.getCurrentCategoryIdForItemAfter(scrollPosition));
        return category;
    }
}
