/*
 * Consumes clicks on the view it is attached to and does nothing with them; the adapter it
 * receives is only stored.
 */
package ru.quarorel.dpsorder.adapters;

import android.view.View;

class EmptyOnClickListener implements View.OnClickListener {
    final MenuItemsAdapter adapter;
    EmptyOnClickListener(MenuItemsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // ignore click
    }
}
