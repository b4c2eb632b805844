package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import java.util.List;

import ru.quarorel.dpsorder.fragments.FragmentCategories;
import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.fragments.FragmentMainPage_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The main screen: the categories and the order history as tabs of a bottom bar, and the menu page
 * that a category opens.
 */
public class ActivityMain extends BaseDPSOrderActivity {
    /**
     * The menu category of the cuisine picked in ActivityCuisine.
     */
    public static final String EXTRA_CUISINE_ID = "cuisineId";

    /**
     * Whether the menu in RealmManager is ready; false while reloadMenu runs.
     */
    public boolean loaded = true;

    private Integer selectedCuisineId;
    private int promoAction = -1;
    private boolean historyTab = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getIntent().hasExtra(EXTRA_CUISINE_ID)) {
            selectedCuisineId = getIntent().getIntExtra(EXTRA_CUISINE_ID, 0);
        }
        findViewById(R.id.tab_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab(false);
            }
        });
        View tabHistory = findViewById(R.id.tab_history);
        tabHistory.setVisibility(BuildConfig.HISTORY ? View.VISIBLE : View.GONE);
        tabHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab(true);
            }
        });
        if (savedInstanceState == null) {
            // A picked cuisine goes straight to the menu page, which then opens its category.
            if (selectedCuisineId != null) {
                show(FragmentMainPage_.builder().build());
            } else {
                showTab(false);
            }
        }
    }

    private void showTab(boolean history) {
        historyTab = history;
        show(history ? new FragmentHistory() : new FragmentCategories());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Opens the menu page at the category.
     */
    public void onItemClick(MenuCategory category) {
        Settings.category = category;
        show(FragmentMainPage_.builder().build());
    }

    /**
     * Leaves the menu page for the tab shown before it.
     */
    public void onBackMenu() {
        showTab(historyTab);
    }

    public Integer getSelectedCuisineId() {
        return selectedCuisineId;
    }

    public void setSelectedCuisineId(Integer selectedCuisineId) {
        this.selectedCuisineId = selectedCuisineId;
    }

    /**
     * The promotion a push asked to open, or -1 for none.
     */
    public int getPromoAction() {
        return promoAction;
    }

    public void setPromoAction(int promoAction) {
        this.promoAction = promoAction;
    }

    /**
     * Shows the menu page and reloads the promotions, so that the menu page opens the one a push
     * asked for.
     */
    public void expandAction() {
        Utils.showProgress(this);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestManager.getInstance().loadActions();
                } catch (Exception e) {
                    Log.w("ActivityMain", "promotions not reloaded", e);
                }
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // A menu page shown now builds its strip from the reloaded promotions; one
                        // already in hears this while the app is in front.
                        if (!(getCurrentFragment() instanceof FragmentMainPage)) {
                            show(FragmentMainPage_.builder().build());
                        } else if (LifecycleHandler.isPromotionReceiverRegistered()) {
                            sendBroadcast(new Intent("ru.quarorel.dpsorder.shaurma.PROMOTIONS_RELOAD").setPackage(getPackageName()));
                        }
                    }
                }, 0);
            }
        });
    }

    /**
     * Loads the menu again; the menu page rebuilds its list on LOAD_COMPLETED.
     */
    public void reloadMenu() {
        loaded = false;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestManager.getInstance().loadMenu();
                } catch (Exception e) {
                    Log.w("ActivityMain", "menu not reloaded", e);
                }
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        loaded = true;
                        sendBroadcast(new Intent("ru.quarorel.dpsorder.shaurma.LOAD_COMPLETED").setPackage(getPackageName()));
                    }
                }, 0);
            }
        });
    }

    /**
     * Asks which option of the item to take, then puts count of it in the basket.
     */
    public void onDialogOpen(final int itemId, final int count) {
        final MenuCategoryItem item = RealmManager.getInstance().getMenuItem(itemId);
        final List<String> options = item.getOptions();
        String[] names = options.isEmpty() ? new String[]{item.getName()} : options.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(item.getName())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BasketProductModel product = new BasketProductModel(itemId);
                        product.setCount(count);
                        product.setOption(options.isEmpty() ? null : options.get(which));
                        BasketModel.getInstance().addProduct(product);
                        if (getCurrentFragment() instanceof FragmentMainPage) {
                            ((FragmentMainPage) getCurrentFragment()).refresh();
                        }
                    }
                })
                .show();
    }
}
