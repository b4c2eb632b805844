/*
 * Binds a list of promotions into a RecyclerView and loads each image relative to
 * Settings.getHost(). Tapping a row, or an outside call to showPromotion with an id, shows that
 * promotion's title and text in a dialog. The list is stored as given, not copied.
 */
package ru.quarorel.dpsorder.adapters;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Action;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * The promotions strip: each promotion's image and title; a tap opens the promotion.
 */
public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {
    private final Fragment fragment;
    /**
     * Held by reference, so getItemCount and showPromotion read whatever the list holds at the
     * time of the call.
     */
    private final List<Action> actions;

    public PromoAdapter(Fragment fragment, List<Action> actions) {
        this.fragment = fragment;
        this.actions = actions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Action action = actions.get(position);
        holder.title.setText(action.getTitle());
        // Tying Glide to the fragment ends loads with the fragment's lifecycle; no_image covers
        // pending and failed images.
        Glide.with(fragment)
                .load(Settings.getHost() + action.getImage())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(holder.image);
        // The listener is set again on every bind, so a recycled row opens the promotion now bound
        // to it, not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPromotion(action.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    /**
     * Opens the promotion with this id, if the strip holds it.
     */
    public void showPromotion(int id) {
        // A linear scan in which the first match wins if ids repeat; an unknown id does nothing.
        for (Action action : actions) {
            if (action.getId() == id) {
                // requireContext throws if the fragment is not attached.
                new AlertDialog.Builder(fragment.requireContext())
                        .setTitle(action.getTitle())
                        .setMessage(action.getText())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.promo_image);
            title = itemView.findViewById(R.id.promo_title);
        }
    }
}
