/*
 * Shows one order from its intent extras, which FragmentHistory fills from the tapped row;
 * updateStatus can rewrite the status line later.
 */
package ru.quarorel.dpsorder;

import android.os.Bundle;
import android.widget.TextView;

/**
 * One order of the history: its number, restaurant and status.
 */
public class ActivityHistoryDetails extends BaseDPSOrderActivity {
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_RESTAURANT = "restaurant";
    public static final String EXTRA_STATUS = "status";

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_details);
        ((TextView) findViewById(R.id.number)).setText(getString(R.string.order_number, getIntent().getIntExtra(EXTRA_NUMBER, 0)));
        ((TextView) findViewById(R.id.restaurant)).setText(getIntent().getStringExtra(EXTRA_RESTAURANT));
        status = findViewById(R.id.status);
        // An absent status or number extra reads as 0, and an absent restaurant is null.
        updateStatus(getIntent().getIntExtra(EXTRA_STATUS, 0));
    }

    /**
     * Uses R.string.order_status, the same string FragmentHistory uses in its rows, so both show
     * the status alike.
     */
    public void updateStatus(int newStatus) {
        status.setText(getString(R.string.order_status, newStatus));
    }
}
