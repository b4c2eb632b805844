/*
 * Lists the cuisines RequestManager saved during the splash and opens ActivityMain with the id of
 * the tapped one. After the first layout pass it gives the adapter the measured body and footer
 * sizes, from which the cards are sized.
 */
package ru.quarorel.dpsorder;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.quarorel.dpsorder.adapters.AdapterCuisine;
import ru.quarorel.dpsorder.server.RequestManager;

/**
 * The cuisines the splash loaded, as cards that share the screen; a pick opens its menu.
 */
public class ActivityCuisine extends BaseDPSOrderActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuisine);
        final AdapterCuisine adapter = new AdapterCuisine(this);
        // A null saved list leaves the adapter empty, so the screen shows no cards.
        if (RequestManager.getInstance().getSavedCuisines() != null) {
            adapter.addAll(RequestManager.getInstance().getSavedCuisines());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With this extra present, ActivityMain opens the menu page at once instead of the
                // categories tab.
                ActivityMain_.intent(ActivityCuisine.this)
                        .extra(ActivityMain.EXTRA_CUISINE_ID, adapter.getItem(position).getId())
                        .start();
            }
        });

        // The cards are sized from the body once it has been laid out.
        final View body = findViewById(R.id.body);
        final View footer = findViewById(R.id.footer);
        body.post(new Runnable() {
            @Override
            public void run() {
                adapter.setBodyLayoutWidth(body.getWidth());
                adapter.setBodyLayoutHeight(body.getHeight());
                adapter.setFooterHeight(footer.getHeight());
                // Rebinds the rows so they pick up the sizes set just above.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
