/*
 * Shows menu dishes in a RecyclerView as one flat list of category header rows and dish rows, with
 * sticky headers and swipeable rows. buildItems fills that list from dish records. Binding looks
 * up each dish through RealmManager and its quantity through BasketModel, then wires plus, minus,
 * price, info and favourite clicks. Two row indexes shared by the adapter and its view holders
 * drive the quantity counter: addPricePosition marks the row whose counter is open, and
 * returnAnimationPosition marks the row whose counter is sliding closed. Every counter click
 * restarts a 3 s timer that ends in hideCounter, which clears the open row and rebinds the whole
 * list.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.kodmap.library.kmrecyclerviewstickyheader.KmStickyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.BaseDPSOrderActivity;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuLabel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

/**
 * Adapter whose KmStickyListener methods find and fill the header covering a position, and whose
 * swipe support comes from RecyclerSwipeAdapter.
 */
public class MenuItemsAdapter1337 extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements KmStickyListener {

    /**
     * Header and dish rows in display order; every position argument in this adapter indexes into
     * this list.
     */
    private List<Item> values = new ArrayList<>();
    /**
     * Passed on to the product info screen when a dish's info area is clicked.
     */
    private String searchQuery;

    /**
     * Row whose plus/minus counter is shown instead of the price; -1 means no row. The price click
     * sets it and hideCounter resets it.
     */
    private int addPricePosition = -1;
    /**
     * Row whose counter should play the slide-out animation on its next bind; onBind sets it back
     * to -1 after playing it once, and -1 means none.
     */
    private int returnAnimationPosition = -1;

    /**
     * Token of the most recent counter click; hideCounter compares against it to ignore timers
     * from earlier clicks.
     */
    private String lastCounterClickId = "";

    /**
     * Used for strings, drawables and Glide, and cast to ActivityMain_ and BaseDPSOrderActivity in
     * the click handlers and bind, so the adapter has to be created with such an activity.
     */
    private Context mContext;

    private static final int ITEM_VIEW_TYPE_HEADER = 1;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;

    public MenuItemsAdapter1337(@NonNull Context context, @NonNull String searchQuery) {
        this.mContext = context;
        this.searchQuery = searchQuery;
    }

    @SuppressWarnings("ResourceType")
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View type comes from getItemViewType, so header rows get the title layout and all other
        // rows get the dish layout.
        if (type == ITEM_VIEW_TYPE_HEADER) {
            View v = inflater.inflate(R.layout.title, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.pizza_menu_items, parent, false);
            return new ItemViewHolder(v);
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Dish holders read their row themselves from the position; header holders receive the
        // row's Item.
        if (viewHolder instanceof ItemViewHolder) {
            ((ItemViewHolder) viewHolder).onBind(position);
        }
        else {
            ((HeaderViewHolder) viewHolder).bind(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Scans rows from the top and returns the first one whose dish has a parent menu equal to
     * menuId (Integer.equals, so compared by value). If no row matches, returns 0, the top of the
     * list.
     */
    public int getScrollPosition(@NonNull Integer menuId) {
        for (int i = 0; i < values.size(); i++) {
            MenuCategoryItem menuCategoryItem = RealmManager.getInstance().getMenuItem(getItem(i).itemId);
            if(menuCategoryItem != null && menuCategoryItem.getParentMenu() != null) {
                if(menuCategoryItem.getParentMenu().equals(menuId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Restarts the counter's hide timer and animates the number sliding in from above.
     */
    private void plus(TextView countText, int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInDown).duration(200).playOn(countText);
    }

    /**
     * Same timer restart as plus, with the number sliding in from below.
     */
    private void minus(TextView countText, int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInUp).duration(200).playOn(countText);
    }

    /**
     * Each click stores a fresh token in lastCounterClickId and schedules a hide 3000 ms later.
     * Only the callback holding the latest token acts, so the counter closes 3 s after the last
     * click, not the first.
     */
    private void onContainerClick(final int position){
        final String id=String.valueOf(UUID.randomUUID());
        lastCounterClickId = id;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCounter(id, position);
            }
        }, 3000);
    }

    /**
     * A callback whose token is no longer the latest does nothing. Otherwise it closes the counter
     * and marks the row so its next bind plays the slide-out, then rebinds every row.
     */
    private void hideCounter(String id, int position){
        if(!id.equals(lastCounterClickId)) return;
        addPricePosition = -1;
        returnAnimationPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Example: rows [header cat 5, dish A, header cat 7, dish B]; position 2 is a header, so the
     * loop moves to 3, the covering header is row 2, and 7 is returned.
     */
    @Nullable
    public Integer getCurrentCategoryIdForItemAfter(int position) {
        // Skips consecutive header rows so the lookup starts at the first item row at or after
        // position. The result is the category of the header covering that row, or null if none
        // does.
        while (position < values.size()) {
            if (getItem(position).header) {
                position += 1;
            } else {
                break;
            }
        }
        int header = getHeaderPositionForItem(position);
        return header == -1 ? null : getItem(header).categoryId;
    }

    private Item getItem(int pos) {
        return values.get(pos);
    }


    /**
     * Appends rows to whatever the list already holds. A header row is added only when a dish's
     * category name differs from the previous header's name, so dishes need to arrive grouped by
     * category to get one header each. Example: dishes A, B in X and C in Y give [X, A, B, Y, C].
     * A dish with no category is added with no header of its own and appears under the previous
     * one.
     */
    public void buildItems(@NonNull List<MenuCategoryItem> items) {
        String currentHeader = null;

        for (MenuCategoryItem item : items) {
            MenuCategory category = RealmManager.getInstance().getMenuCategoryByDish(item.getId());

            if (category != null) {
                if (currentHeader == null || !currentHeader.equals(category.getName())) {
                    currentHeader = category.getName();
                    values.add(new Item(currentHeader, category.getId()));
                }
            }

            values.add(new Item(item.getId()));
        }

        // Full refresh, since rows were added at arbitrary positions.
        notifyDataSetChanged();
    }

    /**
     * Walks backwards from the given row, including the row itself, to the nearest header. Returns
     * -1 when no header sits at or above it, for example dishes placed before the first category.
     */
    @Override
    @NonNull
    public Integer getHeaderPositionForItem(@NonNull Integer itemPosition) {
        for (int pos = itemPosition; pos >= 0; pos--) {
            if (getItem(pos).header) {
                return pos;
            }
        }

        return -1;
    }

    @Override
    @NonNull
    public Integer getHeaderLayout(@NonNull Integer headerPosition) {
        return R.layout.title;
    }

    @Override
    public void bindHeaderData(@Nullable View header, @Nullable Integer headerPosition) {
        // The sticky header library may call this with no view or no position; nothing is drawn
        // then.
        if (header == null || headerPosition == null) {
            return;
        }
        Item item;
        if ((item = getItem(headerPosition)) != null)
        ((TextView) header.findViewById(R.id.header)).setText(item.categoryName);
        else ((TextView) header.findViewById(R.id.header)).setText("-");
    }

    @Override
    @NonNull
    public Boolean isHeader(@Nullable Integer itemPosition) {
        // A null position counts as not a header.
        return itemPosition != null && getItem(itemPosition).header;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).header ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe;
    }

    /**
     * One list row: a header carries categoryName and categoryId, a dish row carries only itemId,
     * and the fields of the other kind stay null.
     */
    private static class Item {

        /**
         * Fixed by which constructor built the row.
         */
        final boolean header;

        Integer itemId = null;

        String categoryName = null;
        Integer categoryId = null;

        Item(int id) {
            this.header = false;
            itemId = id;
        }

        Item(String categoryName, int categoryId) {
            this.header= true;
            this.categoryName = categoryName;
            this.categoryId = categoryId;
        }

    }

    /**
     * Holds the TextView of an in-list header row.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.header);
        }
        void bind(@Nullable Item item) {
            if(item!=null)
            text.setText(item.categoryName);
        }
    }

    /**
     * Inner class so binding can read and change the adapter's counter state and call
     * notifyDataSetChanged.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        TextView count;
        private TextView pizzaSize;
        private TextView label;
        private TextView label2;
        private ImageView image;
        private TextView price;
        private LinearLayout priceContainer;
        private LinearLayout countContainer;
        private TextView description;
        SwipeLayout swipeLayout;

        ImageView favoriteIcon;
        ImageButton favorite;

        private Button plus;
        private Button minus;

        private TextView inCount;
        private TextView intoBasket;

        private LinearLayout infoLayout;

        private View parent;

        /**
         * Looks up the row views once per holder. Click listeners are set in onBind because they
         * capture the dish and position being bound.
         */
        ItemViewHolder(@NonNull final View parent) {
            super(parent);
            this.parent = parent;
            // Даные товара
            name = parent.findViewById(R.id.pizzaName);
            pizzaSize = parent.findViewById(R.id.pizzaSize);
            label = parent.findViewById(R.id.label);
            label2 = parent.findViewById(R.id.label2);
            inCount = parent.findViewById(R.id.in_count);
            image = parent.findViewById(R.id.image);
            price = parent.findViewById(R.id.pizzaPrice);
            description = parent.findViewById(R.id.description);

            priceContainer = parent.findViewById(R.id.price_conteiner);
            countContainer = parent.findViewById(R.id.countLayout);
            intoBasket = parent.findViewById(R.id.into_busket);

            infoLayout = parent.findViewById(R.id.info_la);

            favorite = parent.findViewById(R.id.imageLike);
            favoriteIcon = parent.findViewById(R.id.fav_icon);

            // Счетчик товаров
            plus = parent.findViewById(R.id.plus);
            minus = parent.findViewById(R.id.minus);
            count = parent.findViewById(R.id.count);
        }

        void onBind(final int position) {

            // Keeps the row's swipe layout so the price click can close it.
            swipeLayout = parent.findViewById(getSwipeLayoutResourceId(position));

            // Read before the counter branch below resets returnAnimationPosition.
            final boolean returnAnimating = returnAnimationPosition == position;
            final MenuCategoryItem item = RealmManager.getInstance().getMenuItem(getItem(position).itemId);
            // When the dish record is missing, binding returns before any view is touched.
            if (item == null) return;
            // The same quantity fills the counter and the formatted "piece" text.
            int count = BasketModel.getInstance().getProductCount(item.getId(),null,false, null,null,null);
            this.count.setText(String.valueOf(count));
            inCount.setText(mContext.getString(R.string.piece, count));
            // With none in the basket the row shows the into-basket prompt, otherwise the quantity
            // text.
            if (count != 0) {
                intoBasket.setVisibility(View.GONE);
                inCount.setVisibility(View.VISIBLE);
            } else {
                intoBasket.setVisibility(View.VISIBLE);
                inCount.setVisibility(View.GONE);
            }

            // Three states: the open row slides its counter in, the closing row slides it out once
            // and clears the flag, and all other rows show only the price.
            if (addPricePosition == position) {
                countContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(150).playOn(countContainer);
            } else if(returnAnimating){
                priceContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(150).playOn(countContainer);
                returnAnimationPosition = -1;
            } else {
                countContainer.setVisibility(View.GONE);
                priceContainer.setVisibility(View.VISIBLE);
            }

            // Only the first two labels are shown, and with no labels both slots turn invisible.
            if(!Utils.isEmpty(item.getLabels())) {
                MenuLabel menuLabel = item.getLabels().get(0);
                if (menuLabel != null) {
                    int len = menuLabel.realmGet$text().length();
                    // Label texts longer than 11 characters use the drawable from Utils. Shorter
                    // ones use their own copy of label_background tinted with the label's colour.
                    if (len > 11)
                        label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.realmGet$backgroundColor()));
                    else {
                        label.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                        ((GradientDrawable) label.getBackground()).setColor(Color.parseColor(menuLabel.realmGet$backgroundColor()));
                    }
                    label.setTextColor(Color.parseColor(menuLabel.realmGet$textColor()));
                    label.setText(menuLabel.realmGet$text());
                    label.setVisibility(View.VISIBLE);

                    if (item.getLabels().size() > 1) {
                        MenuLabel secondLabel = item.getLabels().get(1);

                        if (secondLabel != null) {
                            // The combined length of both labels decides the drawable. Example: 3
                            // + 7 = 10, which is over 9, so the second label uses the Utils
                            // drawable and the first keeps its tinted background because 3 is not
                            // over 8.
                            if (secondLabel.realmGet$text().length() + len > 9) {
                                label2.setBackground(Utils.getLabelDrawable(mContext, secondLabel.realmGet$backgroundColor()));

                                if (len > 8) {
                                    label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.realmGet$backgroundColor()));
                                }
                            } else {
                                label2.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                                ((GradientDrawable) label2.getBackground()).setColor(Color.parseColor(secondLabel.realmGet$backgroundColor()));
                            }
                            label2.setTextColor(Color.parseColor(secondLabel.realmGet$textColor()));
                            label2.setText(secondLabel.realmGet$text());

                            label2.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // INVISIBLE rather than GONE keeps the second label's space in the layout.
                        label2.setVisibility(View.INVISIBLE);
                    }

                }
            } else {
                label.setVisibility(View.INVISIBLE);
                label2.setVisibility(View.INVISIBLE);
            }

            // Plus tops the basket up to the dish's minimum order in one step, otherwise adds one.
            // Example: minOrder 3 and 0 in basket adds 3, giving 3; with 3 already there it adds
            // 1, giving 4. The shown number is read back from the basket afterwards.
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int count = BasketModel.getInstance().getProductCount(item.getId(), null, false, null, null, null);

                    BasketProductModel product = new BasketProductModel(item.getId());


                    if (count < item.getMinOrder()) {
                        product.setCount(item.getMinOrder() - count);
                    } else {
                        product.setCount(1);
                    }
                    BasketModel.getInstance().addProduct(product);
                    ItemViewHolder.this.count.setText(String.valueOf(BasketModel.getInstance()
                            .getProductCount(item.getId(), null, false, null, null, null)));
                    plus(ItemViewHolder.this.count, position);
                }
            });

            // Above the minimum order one unit is removed. At or below it the product is removed
            // fully with its count set to minOrder. Example: minOrder 3 with 4 in basket leaves 3;
            // with 3 it empties. If the dish record is missing nothing is removed, but the number
            // is still redrawn and the timer restarted.
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    BasketProductModel product = new BasketProductModel(item.getId());
                    int oldCount = BasketModel.getInstance().getProductCount(product);
                    MenuCategoryItem productMenuItem = RealmManager.getInstance().getMenuItem(product.getMenuItemId());
                    if (productMenuItem != null) {
                        if(oldCount > productMenuItem.getMinOrder()) {
                            BasketModel.getInstance().removeProduct(product);
                        } else {
                            product.setCount(productMenuItem.getMinOrder());
                            BasketModel.getInstance().removeProductFully(product);
                        }
                    }

                    int count = BasketModel.getInstance().getProductCount(product);

                    ItemViewHolder.this.count.setText(String.valueOf(count));
                    minus(ItemViewHolder.this.count, position);
                }
            });


            name.setText(item.getName());


            // A dish with no image of its own falls back to its parent menu category's image.
            // Without either, a transparent colour loads so no_image shows as placeholder and
            // error drawable.
            if (TextUtils.isEmpty(item.getSrc())) {

                String src = RealmManager.getInstance().getMenuCategoryImage(item.getParentMenu());
                if (!TextUtils.isEmpty(src)) {
                    Glide
                            .with(mContext)
                            .load("https://menu.example" + src)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(image);
                } else {
                    Glide
                            .with(mContext)
                            .load(android.R.color.transparent)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(image);
                }
            } else {
                Glide
                        .with(mContext)
                        .load("https://menu.example" + item.getSrc())
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(image);
            }


            // Opens the product info screen for this dish, carrying the current search text.
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityProductInfo_.IntentBuilder_ builder = ActivityProductInfo_
                            .intent(mContext)
                            .id(item.getId());
                    builder.searchText(searchQuery);
                    builder.start();
                }
            });

            // Dishes with ingredients, cooking options or more than one option open the activity's
            // dialog. Its quantity is minOrder minus the basket count when that is positive, else
            // minOrder. Example: minOrder 2 and count 0 pass 2, count 5 gives -3 so 2 is passed.
            // Other dishes are added at minOrder when absent, then the counter opens on this row.
            priceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BasketProductModel product = new BasketProductModel(item.getId());
                    int count = BasketModel.getInstance().getProductCount(product);

                    if ((item.getIngredients() != null && item.getIngredients().size() != 0) ||
                            (item.getCookingOptions() != null && item.getCookingOptions().size() != 0) ||
                            (item.getOptions().size() > 1)) {

                        count = item.getMinOrder() - count;

                        if (count > 0) {
                            ((ActivityMain_) mContext).onDialogOpen(item.getId(), count);
                        } else {
                            ((ActivityMain_) mContext).onDialogOpen(item.getId(), item.getMinOrder());
                        }
                    } else {
                        if (count == 0) {
                            int minOrder = item.getMinOrder();
                            product.setCount(minOrder);
                            BasketModel.getInstance().addProduct(product);
                            ItemViewHolder.this.count.setText(String.valueOf(minOrder));
                        }

                        // Marks this row as the open counter and rebinds so it slides in, closes
                        // the swipe, and starts the 3 s hide timer.
                        addPricePosition = position;
                        notifyDataSetChanged();
                        swipeLayout.close(true);
                        onContainerClick(position);
                    }


                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the selected category is a favourites category, the whole menu is
                    // reloaded instead of updating this row's icon.
                    Settings.setIsFavorite(item.getId());

                    if (Settings.category != null) {
                        MenuCategory category = RealmManager.getInstance().getMenuCategory(Settings.category.getId());
                        if (category != null) {
                            if (category.getFavorites() != null && category.getFavorites()) {
                                ((ActivityMain_) mContext).reloadMenu();
                                return;
                            }
                        }
                    }

                    // Reads the favourite state after the update to pick the icon, and plays a
                    // shake only when it is now a favourite.
                    if (Settings.getIsFavorite(item.getId())) {
                        favoriteIcon.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.Tada).duration(300).playOn(favoriteIcon);
                        favorite.setImageResource(R.drawable.ic_fav_pressed);
                    } else {
                        favoriteIcon.setVisibility(View.GONE);
                        favorite.setImageResource(R.drawable.ic_fav_normal);
                    }

                }
            });

            // Sets the icon for the bound dish without animation.
            if (Settings.getIsFavorite(item.getId())) {
                favoriteIcon.setVisibility(View.VISIBLE);
                favorite.setImageResource(R.drawable.ic_fav_pressed);
            } else {
                favoriteIcon.setVisibility(View.GONE);
                favorite.setImageResource(R.drawable.ic_fav_normal);
            }

            pizzaSize.setText(item.getSizeName());
            description.setText(item.getDescription());

            // With no price the text view keeps whatever it last showed.
            Double itemPrice = item.getPrice();
            if(itemPrice!=null) {
                price.setText(Utils.doubleToFormattedString(itemPrice));
            }

            ((BaseDPSOrderActivity) mContext).trackProductView(item.getProduct(), AnalyticsProductWhere.GLOBAL_MENU, position);

        }

    }

}
