/*
 * Lists the names of the categories RealmManager.getMenu returns. On a tap it hands the category
 * at the same position to ActivityMain, which stores it in Settings and opens the menu page.
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;

/**
 * The menu's categories, the favourites one included; a tap opens the menu page at it.
 */
public class FragmentCategories extends ListFragment {
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> names = new ArrayList<>();
        for (MenuCategory category : RealmManager.getInstance().getMenu()) {
            names.add(category.getName());
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    /**
     * Re-reads the menu and takes the same index, relying on the order used to build the rows; the
     * host must be ActivityMain or the cast throws.
     */
    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        ((ActivityMain) requireActivity()).onItemClick(RealmManager.getInstance().getMenu().get(position));
    }
}
