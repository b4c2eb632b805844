/*
 * Starts the app through TestApp.start and checks the main screen it ends on: the categories list,
 * and a click on one category that swaps in FragmentMainPage. The click is only handled once the
 * main looper idles, so the fragment and its RecyclerView are read after that idle and not before.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import ru.quarorel.dpsorder.fragments.FragmentMainPage;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashLoadsTheMenuAndTheMainScreenOpensACategory() throws Exception {
        Activity activity = TestApp.start();
        // TestApp.start returns the activity the splash hands over to, and that is ActivityMain_;
        // the cast on the next line relies on it.
        assertTrue(activity instanceof ActivityMain_);
        ActivityMain main = (ActivityMain) activity;

        ListView categories = main.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Пицца", "Роллы", "Напитки", "Избранное"),
                TestApp.texts(categories));

        // Position 1 is Роллы, the second category, so after the scroll its header is child 0 and
        // its first dish is child 1.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCurrentFragment() instanceof FragmentMainPage);
        RecyclerView list = main.findViewById(R.id.list);
        // 13 is the same count the Пицца page shows, so the list holds the whole menu and the pick
        // only changes where it is scrolled.
        assertEquals(13, list.getAdapter().getItemCount());
        // The list is scrolled to the picked category: its header on top, its first dish below.
        assertEquals(Arrays.asList("Роллы"), TestApp.texts(list.getChildAt(0)));
        TextView firstRowName = list.getChildAt(1).findViewById(R.id.pizzaName);
        assertEquals("Филадельфия", firstRowName.getText().toString());
    }
}
