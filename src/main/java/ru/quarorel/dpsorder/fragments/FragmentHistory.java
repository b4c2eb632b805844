/*
 * Fetches the orders on a background thread, then on the UI thread builds one row per order and
 * keeps the list. A tap takes the order at the same position and opens ActivityHistoryDetails with
 * its number, restaurant and status. The rows and the orders are replaced together, which keeps
 * their positions aligned.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.ActivityHistoryDetails;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Order;

/**
 * The user's orders as the server lists them; a tap opens the order's details.
 */
public class FragmentHistory extends ListFragment {
    /**
     * Starts empty rather than null until the first load replaces it.
     */
    private List<Order> orders = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts a fresh load; ActivityMain makes a new instance for every switch to
        // this tab, so each switch refetches the orders.
        refreshHistory();
    }

    /**
     * Loads the orders from the server again.
     */
    public void refreshHistory() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Order> loaded = RequestManager.getInstance().loadOrders();
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            showOrders(loaded);
                        }
                    }, 0);
                } catch (Exception e) {
                    // A failed load is only logged, and the list keeps its earlier rows, or none.
                    Log.w("FragmentHistory", "orders not loaded", e);
                }
            }
        });
    }

    private void showOrders(List<Order> loaded) {
        // The load may finish after the view is gone; then there is no list to fill, and
        // requireContext would throw once the fragment is detached.
        if (getView() == null) return;
        orders = loaded;
        List<String> rows = new ArrayList<>();
        for (Order order : orders) {
            // Each row is order_row filled with the number, the restaurant and the status already
            // formatted by order_status.
            rows.add(getString(R.string.order_row, order.getNumber(), order.getRestaurant(),
                    getString(R.string.order_status, order.getStatus())));
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        Order order = orders.get(position);
        startActivity(new Intent(getActivity(), ActivityHistoryDetails.class)
                .putExtra(ActivityHistoryDetails.EXTRA_NUMBER, order.getNumber())
                .putExtra(ActivityHistoryDetails.EXTRA_RESTAURANT, order.getRestaurant())
                .putExtra(ActivityHistoryDetails.EXTRA_STATUS, order.getStatus()));
    }
}
