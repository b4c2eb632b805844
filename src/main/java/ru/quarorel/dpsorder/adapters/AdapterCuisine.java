/*
 * Fills a list of cuisine cards, reusing the brand item layout and hiding the brand-only views.
 * Background and logo images are loaded with Glide from paths appended to the build host. The
 * three size setters must be called before views are built. When the body height is non-zero and
 * the list has two or three items, each card gets an equal share of the body height minus the
 * footer. If that share is clearly above the default height, the logo is scaled to 60% of it.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.utils.Utils;

public class AdapterCuisine extends ArrayAdapter<Cuisine>
{
    /**
     * In pixels, used only for the logo width. It stays 0 unless set, which would give the logo a
     * width of 0 once the height scaling applies.
     */
    private int bodyLayoutWidth = 0;
    private int bodyLayoutHeight = 0;
    /**
     * In pixels; subtracted from the body height before the height is divided among the items.
     */
    private int footerHeight = 0;

    LayoutInflater mInflater;
    Context context;

    public AdapterCuisine(@NonNull Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
    }

    public void setBodyLayoutWidth(int bodyLayoutWidth) {
        this.bodyLayoutWidth = bodyLayoutWidth;
    }

    public void setBodyLayoutHeight(int bodyLayoutHeight) {
        this.bodyLayoutHeight = bodyLayoutHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated view and kept in the tag for reuse on
        // recycled views.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_brand, null, true);
            holder.image_bg = convertView.findViewById(R.id.image_bg);
            holder.logo = convertView.findViewById(R.id.logo);
            holder.brand_name = convertView.findViewById(R.id.brand_name);
            holder.layout_actions = convertView.findViewById(R.id.layout_actions);
            holder.distance = convertView.findViewById(R.id.distance);
            holder.delivery = convertView.findViewById(R.id.delivery);
            holder.hashtags = convertView.findViewById(R.id.hashtags);
            holder.address_rest = convertView.findViewById(R.id.address_rest);
            holder.card_view = convertView.findViewById(R.id.card_view);
            holder.itemBrandLayout = convertView.findViewById(R.id.item_brand_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Cuisine cuisine = getItem(position);
        // For a null item, a recycled view keeps the text and images of its previous item.
        if (cuisine != null)
        {
            if (bodyLayoutHeight != 0)
            {
                int count = getCount();
                // Example: body 1200 px, footer 200 px and 2 items give each card 1000 / 2 = 500
                // px; with 3 items each card gets 333 px.
                if (count == 2 || count == 3)
                {
                    int wholeBrandLayoutHeight = bodyLayoutHeight - footerHeight;

                    int newMainBrandsHeight = wholeBrandLayoutHeight / getCount();

                    LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams)holder.card_view.getLayoutParams();
                    //размеры заполняются по пиксельному эквиваленту, поэтому отступы тоже надо переводить в пиксели
                    float padding = getContext().getResources().getDimension(R.dimen.brand_hashtag)*3;

                    //проверяем, будет ли влезать весь контент, если растянуть карточку в высоту
                    if (cardParams.height+padding+Utils.dpToPx(35)<newMainBrandsHeight)
                    {
                        // Weight 1 with height 0 lets the card fill the free space of its
                        // LinearLayout parent. These params stay on the recycled view, so on later
                        // calls the check above starts from a height of 0.
                        cardParams.weight = 1;
                        cardParams.height = 0;
                    }

                    float defaultHeight = getContext().getResources().getDimension(R.dimen.brand_default_height);

                    // The card is enlarged only when the share beats the default height by more
                    // than 15 dp. Example: a 500 px share gives an item height of 500, a logo
                    // height of 300, and a logo width of 60% of bodyLayoutWidth.
                    if (newMainBrandsHeight > defaultHeight + Utils.dpToPx(15)) {
                        holder.itemBrandLayout.getLayoutParams().height = newMainBrandsHeight;
                        ViewGroup.LayoutParams params = holder.logo.getLayoutParams();
                        params.height = (int) (newMainBrandsHeight * 0.6f);
                        params.width = (int) (bodyLayoutWidth * 0.6f);
                    }
                }
            }

            // BG
            Glide
                    .with(getContext()).load(BuildConfig.HOST + cuisine.getBackground())
                    .placeholder(AppCompatResources.getDrawable(getContext(), R.drawable.no_image))
                    .error(AppCompatResources.getDrawable(getContext(), R.drawable.no_image))
                    .dontAnimate()
                    .into(holder.image_bg);

            // Logo
            holder.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Both the placeholder and the error image are no_image, and the rounded-corners
            // transform applies only to the logo.
            Glide
                    .with(getContext()).load(BuildConfig.HOST + cuisine.getLogo())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .transform(new Utils.RoundedCornersTransform(getContext(), 5, 2))
                    .dontAnimate()
                    .into(holder.logo);

            holder.brand_name.setText(cuisine.getName());

            // Visibility is set in both branches because a recycled view may still hold the
            // previous item's state.
            if (TextUtils.isEmpty(cuisine.getLabel()))
            {
                holder.delivery.setVisibility(View.GONE);
            }
            else
            {
                holder.delivery.setText(cuisine.getLabel());
                holder.delivery.setVisibility(View.VISIBLE);
            }

            holder.hashtags.setText(cuisine.getDescription());

            // These views belong to the shared brand layout and are always hidden for cuisines.
            holder.layout_actions.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
            holder.address_rest.setVisibility(View.GONE);
        }

        // Below API 21 the corner radius is 0; from API 21 on it is 26.
        if (Build.VERSION.SDK_INT < 21)
            holder.card_view.setRadius(0);
        else
            holder.card_view.setRadius(26f);

        return convertView;
    }

    static class ViewHolder
    {
        public ImageView image_bg;
        public ImageView logo;
        public TextView brand_name;
        public TextView events;
        public TextView delivery;
        public TextView distance;
        public TextView address_rest;
        public TextView actions;
        public View layout_actions;
        public TextView hashtags;
        public CardView card_view;
        public LinearLayout itemBrandLayout;
    }
}
