/*
 * Feeds a RecyclerView a flat list of menu rows in which a category header row comes before the
 * dish rows of its category, and answers the sticky-header callbacks that find and fill the header
 * for any row. buildItems builds the rows from menu items, looking up each dish and its category
 * through RealmManager. Binding reads live basket counts from BasketModel and favourite state from
 * Settings. Tapping a dish's price swaps it for a plus/minus counter; addPricePosition,
 * returnAnimationPosition and a 3-second token timer decide which row shows the counter and when
 * it slides back out. The context must be the main activity, because click handlers cast it to
 * ActivityMain_ and BaseDPSOrderActivity.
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

public class MenuItemsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements KmStickyListener {
    private Context mContext;
    /**
     * Row whose price was tapped and which now shows the counter, or -1 for none; the price click
     * sets it and hideCounter clears it.
     */
    private int addPricePosition = -1;
    /**
     * Row that plays the counter's slide-out on its next bind; onBind sets it back to -1 after
     * playing it, so the animation runs once.
     */
    private int returnAnimationPosition = -1;
    /**
     * Token of the latest counter interaction; a pending hide acts only if its own token still
     * matches, so each new click pushes the hide back.
     */
    private String lastCounterClickId = "";
    /**
     * Handed on to the product info screen when a dish's info area is tapped.
     */
    private String searchQuery;
    /**
     * Header and dish rows in display order; buildItems only appends, so a second call adds the
     * rows again after the existing ones.
     */
    @NonNull
    private List<Item> values = new ArrayList<>();

    private static final int ITEM_VIEW_TYPE_HEADER = 1;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;

    public MenuItemsAdapter(@NonNull Context context, @NonNull String searchQuery) {
        this.mContext = context;

        this.searchQuery = searchQuery;
    }

    /**
     * Returns the first row whose dish has categoryId as its parent menu, or 0 when none matches,
     * so an unknown category scrolls to the top; the lookup is keyed by each row's itemId, which
     * header rows leave null.
     */
    public int getScrollPosition(@NonNull Integer categoryId) {
        for (int i = 0; i < values.size(); ++i) {
            MenuCategoryItem menuCategoryItem = RealmManager.getInstance().getMenuItem(getItem(i).itemId);
            // A row whose dish isn't found is skipped rather than ending the search.
            if (menuCategoryItem == null)
                continue;

            if (menuCategoryItem.getParentMenu() != null && menuCategoryItem.getParentMenu().equals(categoryId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Restarts the 3-second hide timer and slides the new count in from above; minus does the same
     * but slides it in from below.
     */
    private void plus(@NonNull final TextView view, final int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInDown).duration(200).playOn(view);
    }

    private void minus(@NonNull final TextView view, final int position) {
        onContainerClick(position);
        YoYo.with(Techniques.SlideInUp).duration(200).playOn(view);
    }



    // Hides the counter after a delay unless another click has happened in the meantime
    private void onContainerClick(final int position) {

        // A fresh random id per click lets the delayed callback tell whether a later click has
        // superseded it.
        final String id = String.valueOf(UUID.randomUUID());
        this.lastCounterClickId = id;

        // Handler() binds to the calling thread's looper, so this must run on a looper thread,
        // here the UI thread of the click handlers. Example: clicks at 0 s and 2 s leave the first
        // timer finding a stale token at 3 s, so only the second acts, at 5 s.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        hideCounter(id, position);
                    }
                },
                3000);
    }


    /**
     * Clears the counter row, marks position for the slide-out and rebinds all rows, so onBind
     * plays the slide-out for that row.
     */
    private void hideCounter(String uuid, final int position) {
        if (!uuid.equals(lastCounterClickId))
            return;

        addPricePosition = -1;
        returnAnimationPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, not dishes, so a dish's id changes when rows are added before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and dishes use separate layouts; onCreateViewHolder picks the holder from this
        // type.
        return getItem(position).isHeader() ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every dish row uses the same swipe view id; onBind also uses it to fetch the row's
        // SwipeLayout.
        return R.id.swipe;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Nullable
    public Integer getCurrentCategoryIdForItemAfter(int i) {
        // Skips any header rows starting at i, then walks back to their header; the row reached
        // must exist, and with no header at or above it there is no category (null).
        while (i < values.size() && getItem(i).header) {
            i++;
        }
        // Example: with rows [H0, A, H1, B] and i = 2, the loop skips to 3, then the walk back
        // stops at H1 (row 2), giving H1's category.
        i = getHeaderPositionForItem(i);
        return i == RecyclerView.NO_POSITION ? null : getItem(i).categoryId;
    }

    private Item getItem(int index) {

        return values.get(index);
    }

    /**
     * Adds a header whenever a dish's category name differs from the last header's, so dishes must
     * arrive grouped by category; a category that appears again later gets a second header. Dishes
     * with no category follow the current header without starting one. Example: [p1 (Pizza), p2
     * (Pizza), d1 (Drinks)] gives H Pizza, p1, p2, H Drinks, d1.
     */
    public void buildItems(@NonNull List<MenuCategoryItem> menuCategoryItems) {
        String currentHeader = null;
        for (MenuCategoryItem menuCategoryItem : menuCategoryItems) {
            MenuCategory menuCategory = RealmManager.getInstance().getMenuCategoryByDish(menuCategoryItem.getId());
            if (menuCategory != null && (currentHeader == null || !currentHeader.equals(menuCategory.getName()))) {
                currentHeader = menuCategory.getName();
                values.add(new Item(currentHeader, menuCategory.getId()));
            }

            values.add(new Item(menuCategoryItem.getId()));
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Integer getHeaderPositionForItem(@NonNull Integer itemPosition) {
        // Walks up from the row itself, so a header row is its own header; rows above every header
        // give NO_POSITION. itemPosition must be a valid row index.
        for (int i = itemPosition; i >= 0; --i) {
            if (getItem(i).header) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    public Integer getHeaderLayout(@NonNull Integer headerPosition) {
        // The sticky header uses the same title layout as in-list header rows, so bindHeaderData
        // can find R.id.header in it.
        return R.layout.title;
    }

    @Override
    public void bindHeaderData(@Nullable View header, @Nullable Integer headerPosition) {
        // Nothing is bound when either the view or the position is missing.
        if (header != null && headerPosition != null) {
            Item item = getItem(headerPosition);
            if (item != null) {
                TextView textView = header.findViewById(R.id.header);
                textView.setText(item.categoryName);
            } else {
                TextView textView = header.findViewById(R.id.header);
                textView.setText("-");
            }
        }
    }

    @NonNull
    @Override
    public Boolean isHeader(@Nullable Integer itemPosition) {
        // A null position is treated as not a header instead of indexing the list.
        if (itemPosition == null)
            return false;

        return getItem(itemPosition).header;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than the header type gets a dish holder.
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View view = inflater.inflate(R.layout.title, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.pizza_menu_items, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Headers bind straight from their Item; dish holders look their own data up by position.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(getItem(position));
        } else {
            ((ItemViewHolder) holder).onBind(position);
        }


    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.header);
        }

        void bind(@Nullable Item item) {
            if (item != null) {
                text.setText(item.categoryName);
            }
        }
    }


    /**
     * One row of the list: a header fills categoryName and categoryId, a dish fills itemId, and
     * the unused fields stay null.
     */
    private static class Item {
        final boolean header;
        Integer itemId = null;

        String categoryName = null;
        Integer categoryId = null;

        Item(int itemId) {
            this.header = false;
            this.itemId = itemId;
        }

        Item(String categoryName, int categoryId) {
            this.header = true;
            this.categoryName = categoryName;
            this.categoryId = categoryId;
        }

        boolean isHeader() {
            return header;
        }
    }

    /**
     * Views of one dish row; onBind reattaches every listener on each bind because the listeners
     * capture that bind's position and dish.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView count;
        private TextView name;
        private TextView pizzaSize;
        private TextView label;
        private TextView label2;
        private TextView description;
        private TextView inCount;
        private TextView price;
        ImageButton favorite;
        private ImageView image;
        private Button plus;
        private Button minus;
        private LinearLayout priceContainer;
        private LinearLayout countContainer;

        private LinearLayout infoLayout;
        private TextView intoBasket;
        ImageView favoriteIcon;


        private View parent;
        SwipeLayout swipeLayout;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.parent = itemView;

            this.name = itemView.findViewById(R.id.pizzaName);
            this.pizzaSize = itemView.findViewById(R.id.pizzaSize);
            this.label = itemView.findViewById(R.id.label);
            this.label2 = itemView.findViewById(R.id.label2);
            this.inCount = itemView.findViewById(R.id.in_count);
            this.image = itemView.findViewById(R.id.image);
            this.price = itemView.findViewById(R.id.pizzaPrice);
            this.description = itemView.findViewById(R.id.description);
            this.priceContainer = itemView.findViewById(R.id.price_conteiner);
            this.countContainer = itemView.findViewById(R.id.countLayout);
            this.intoBasket = itemView.findViewById(R.id.into_busket);

            this.infoLayout = itemView.findViewById(R.id.info_la);

            this.favorite = itemView.findViewById(R.id.imageLike);
            this.favoriteIcon = itemView.findViewById(R.id.fav_icon);

            this.plus = itemView.findViewById(R.id.plus);
            this.minus = itemView.findViewById(R.id.minus);
            this.count = itemView.findViewById(R.id.count);
            // Giving the counter area a click listener makes it take taps there itself, so they
            // don't reach the views behind it.
            this.countContainer.setOnClickListener(new EmptyOnClickListener(MenuItemsAdapter.this));

        }

        void onBind(final int position) {

            // Fetched on every bind so the price click can close this row's swipe.
            swipeLayout = parent.findViewById(getSwipeLayoutResourceId(position));
            boolean returnAnimating = returnAnimationPosition == position;
            final MenuCategoryItem item = RealmManager.getInstance().getMenuItem(getItem(position).itemId);
            // Nothing below runs when the dish isn't found.
            if (item == null)
                return;

            // The basket count chooses between the into-basket text and the pieces text; e.g. 2 in
            // basket hides intoBasket and shows inCount built from 2.
            int countPrice = BasketModel.getInstance().getProductCount(item.getId(), null, false, null, null, null);
            count.setText(String.valueOf(countPrice));
            inCount.setText(mContext.getString(R.string.piece, countPrice));
            if (countPrice != 0) {
                intoBasket.setVisibility(View.GONE);
                inCount.setVisibility(View.VISIBLE);
            } else {
                intoBasket.setVisibility(View.VISIBLE);
                inCount.setVisibility(View.GONE);
            }

            // Three states: the tapped row slides its counter in, the row just released by
            // hideCounter slides it out once, and every other row shows only the price.
            if (addPricePosition == position) {
                countContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(150).playOn(countContainer);
            } else if (returnAnimating) {
                priceContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(150).playOn(countContainer);
                // Reset here so later rebinds of this row don't replay the slide-out.
                returnAnimationPosition = -1;
            } else {
                countContainer.setVisibility(View.GONE);
                priceContainer.setVisibility(View.VISIBLE);
            }


            if (!Utils.isEmpty(item.getLabels())) {
                MenuLabel menuLabel = item.getLabels().get(0);

                if (menuLabel != null) {
                    // A first label longer than 11 characters uses Utils.getLabelDrawable; shorter
                    // ones recolor their own copy of label_background (mutate: drawables of one
                    // resource share their colour). That cast expects a shape drawable, and
                    // Color.parseColor throws on a malformed color string.
                    int firstLength = menuLabel.realmGet$text().length();
                    if (firstLength > 11) {
                        label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.realmGet$backgroundColor()));
                    } else {
                        label.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                        ((GradientDrawable) label.getBackground()).setColor(Color.parseColor(menuLabel.realmGet$backgroundColor()));
                    }
                    label.setTextColor(Color.parseColor(menuLabel.realmGet$textColor()));
                    label.setText(menuLabel.realmGet$text());
                    label.setVisibility(View.VISIBLE);

                    if (item.getLabels().size() > 1) {
                        MenuLabel menuLabel1 = item.getLabels().get(1);

                        if (menuLabel1 != null) {

                            // When the two labels together exceed 9 characters, the second gets
                            // Utils.getLabelDrawable, and so does the first if it is over 8; e.g.
                            // "NEW" (3) plus "SPICY HOT" (9) is 12, so only label2 switches, while
                            // "SALE" plus "HIT" (7) keeps both shape backgrounds.
                            if (firstLength + menuLabel1.realmGet$text().length() > 9) {
                                label2.setBackground(Utils.getLabelDrawable(mContext, menuLabel1.realmGet$backgroundColor()));
                                if (firstLength > 8) {
                                    label.setBackground(Utils.getLabelDrawable(mContext, menuLabel.realmGet$backgroundColor()));
                                }
                            } else {
                                label2.setBackground(mContext.getResources().getDrawable(R.drawable.label_background).mutate());
                                ((GradientDrawable) label2.getBackground()).setColor(Color.parseColor(menuLabel1.realmGet$backgroundColor()));
                            }
                            label2.setTextColor(Color.parseColor(menuLabel1.realmGet$textColor()));
                            label2.setText(menuLabel1.realmGet$text());
                            label2.setVisibility(View.VISIBLE);
                        }

                    } else {
                        label2.setVisibility(View.INVISIBLE);

                    }
                }

            } else {
                // With no labels both slots stay invisible, which keeps their space in the layout.
                label.setVisibility(View.INVISIBLE);
                label2.setVisibility(View.INVISIBLE);
            }

            // The first add brings the basket up to the minimum order, later ones add one: with
            // minOrder 3, 0 in basket adds 3 and 3 in basket adds 1. The shown count is read back
            // from the basket afterwards.
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int productCount = BasketModel.getInstance().getProductCount(item.getId(), null, false, null, null, null);
                    BasketProductModel basketProductModel = new BasketProductModel(item.getId());
                    if (productCount < item.getMinOrder()) {
                        basketProductModel.setCount(item.getMinOrder() - productCount);

                    } else {
                        basketProductModel.setCount(1);
                    }
                    BasketModel.getInstance().addProduct(basketProductModel);

                    count.setText(String.valueOf(BasketModel.getInstance().getProductCount(item.getId(), null, false, null, null, null)));
                    plus(count, position);

                }
            });

            // Above the minimum order removeProduct is called; at or below it, the product goes to
            // removeProductFully with its count set to minOrder. E.g. minOrder 2 with 2 in basket
            // takes the second branch. Nothing changes if the dish is no longer stored.
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasketProductModel product = new BasketProductModel(item.getId());

                    int oldCount = BasketModel.getInstance().getProductCount(product);

                    MenuCategoryItem productMenuItem = RealmManager.getInstance().getMenuItem(product.getMenuItemId());
                    if (productMenuItem != null) {
                        if (oldCount > productMenuItem.getMinOrder()) {
                            BasketModel.getInstance().removeProduct(product);
                        } else {
                            product.setCount(productMenuItem.getMinOrder());
                            BasketModel.getInstance().removeProductFully(product);
                        }
                    }

                    count.setText(String.valueOf(BasketModel.getInstance().getProductCount(product)));
                    minus(count, position);

                }
            });

            name.setText(item.getName());

            // A dish without its own image uses its category's image; with neither, a transparent
            // colour is loaded in place of a picture. Image paths are appended to a fixed base
            // address.
            if (TextUtils.isEmpty(item.getSrc())) {
                String imagePath = RealmManager.getInstance().getMenuCategoryImage(item.getParentMenu());
                if (TextUtils.isEmpty(imagePath)){
                    Glide.with(mContext)
                            .load(android.R.color.transparent)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(image);
                } else {
                    Glide.with(mContext)
                            .load("https://menu.example" + imagePath)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(image);
                }
            } else {
                Glide.with(mContext)
                        .load("https://menu.example" + item.getSrc())
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(image);
            }

            // Opens the product info screen for this dish and carries the current search query
            // along.
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityProductInfo_.IntentBuilder_ builder_ = ActivityProductInfo_.intent(mContext)
                            .id(item.getId());
                    builder_.searchText(searchQuery);
                    builder_.start();
                }
            });

            priceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BasketProductModel product = new BasketProductModel(item.getId());

                    int oldCount = BasketModel.getInstance().getProductCount(product);

                    // Dishes with ingredients, cooking options or more than one option open the
                    // activity's dialog instead, passing the quantity still needed to reach
                    // minOrder, or minOrder itself once it is reached: with minOrder 2, 1 in
                    // basket passes 1 and 5 in basket passes 2. The counter is not shown in that
                    // case.
                    if ((item.getIngredients() != null && item.getIngredients().size() != 0) ||
                            (item.getCookingOptions() != null && item.getCookingOptions().size() != 0) ||
                            item.getOptions().size() > 1 ) {
                        int count = item.getMinOrder() - oldCount;
                        if (count > 0) {
                            ((ActivityMain_) mContext).onDialogOpen(item.getId(), count);
                        } else {
                            ((ActivityMain_) mContext).onDialogOpen(item.getId(), item.getMinOrder());
                        }
                        return;
                    }

                    // A simple dish not yet in the basket is added at its minimum order; one
                    // already there is left as it is and only shows the counter.
                    if (oldCount == 0) {
                        int count = item.getMinOrder();

                        product.setCount(count);
                        BasketModel.getInstance().addProduct(product);

                        ItemViewHolder.this.count.setText(String.valueOf(count));
                    }

                    // Marking this row and rebinding everything shows the counter here and hides
                    // it on any other row; the 3-second timer then hides it unless plus or minus
                    // restarts the timer.
                    addPricePosition = position;
                    notifyDataSetChanged();
                    swipeLayout.close(true);
                    onContainerClick(position);


                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The favourite state is read back after Settings.setIsFavorite to pick the
                    // icon. When the selected category is the favourites category, the activity
                    // reloads the menu and this row isn't updated here.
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

            // Sets the icon state on bind the same way as the click handler, without the
            // animation.
            if (Settings.getIsFavorite(item.getId())) {
                favoriteIcon.setVisibility(View.VISIBLE);
                favorite.setImageResource(R.drawable.ic_fav_pressed);

            } else {
                favoriteIcon.setVisibility(View.GONE);
                favorite.setImageResource(R.drawable.ic_fav_normal);

            }


            pizzaSize.setText(item.getSizeName());
            description.setText(item.getDescription());

            Double itemPrice = item.getPrice();
            // The price text is set only when the dish has a price.
            if (itemPrice != null) {
                price.setText(Utils.doubleToFormattedString(itemPrice));
            }
            ((BaseDPSOrderActivity) mContext).trackProductView(item.getProduct(), AnalyticsProductWhere.GLOBAL_MENU, position);
        }

    }
}
