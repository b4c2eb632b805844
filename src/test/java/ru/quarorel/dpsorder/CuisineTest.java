/*
 * Opens ActivityCuisine over the cuisines the splash saved and checks the card texts, the image
 * loading, how card heights split the body above the footer, and the hand-off to ActivityMain_
 * when a card is picked. Before each test, Glide's GlideUrl loader is replaced. The new loader
 * records every requested URL in urls, and only URLs ending in 1.png resolve, to a red PNG written
 * to a temp file; the rest get no data. Glide is torn down after each test, so the next @Before
 * installs into a fresh registry.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CuisineTest {
    /**
     * Copy-on-write because Glide builds load data on its own threads while the test thread reads
     * the list.
     */
    private final List<String> urls = new CopyOnWriteArrayList<>();

    @Before
    public void imagesFromHere() throws Exception {
        // No call to BuildConfig.HOST: "...1.png" is a red square from a file, the rest fail.
        final File red = File.createTempFile("red", ".png");
        // A solid 40x40 red square, so any pixel sampled from a loaded image reads Color.RED
        // unless the view itself clips or rounds it.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(red));
        // replace, not append, so only this loader answers GlideUrl models and no network request
        // is made.
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory f) {
                        final ModelLoader<File, InputStream> files = f.build(File.class, InputStream.class);
                        return new ModelLoader<GlideUrl, InputStream>() {
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int w, int h, Options o) {
                                urls.add(url.toStringUrl());
                                // Null load data makes these loads fail, and the second card's
                                // images falling back to no_image depends on that.
                                return url.toStringUrl().endsWith("1.png") ? files.buildLoadData(red, w, h, o) : null;
                            }

                            public boolean handles(GlideUrl url) { return true; }
                        };
                    }

                    public void teardown() {}
                });
    }

    @After
    public void tearDown() {
        // Glide is a process-wide singleton; tearing it down drops the replaced registry before
        // the next test.
        Glide.tearDown();
    }

    /** The cuisines the splash loaded, the first n of them (4: the first one again). */
    private ActivityCuisine openCuisines(int n) throws Exception {
        TestApp.start();
        // The list is trimmed before ActivityCuisine is built: n = 4 first appends a copy of the
        // first cuisine, then the loop removes index n until only n remain, e.g. n = 2 on three
        // cuisines removes one.
        List<Cuisine> cuisines = RequestManager.getInstance().getSavedCuisines();
        if (n == 4) cuisines.add(cuisines.get(0));
        while (cuisines.size() > n) cuisines.remove(n);
        ActivityCuisine activity = Robolectric.buildActivity(ActivityCuisine.class).setup().get();
        // setup leaves posted layout and binding work queued; idling runs it so cards exist before
        // the test reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Height one card gets when n cards share the body less the footer, with integer division; two
     * cards on the default screen land between 165 and 221 px.
     */
    private static int slot(ActivityCuisine activity, int n) {
        return (activity.findViewById(R.id.body).getHeight() - activity.findViewById(R.id.footer).getHeight()) / n;
    }

    /**
     * Precondition: the ImageView holds a BitmapDrawable, or the cast throws.
     */
    private static Bitmap bitmap(View card, int id) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void cardsShowTheCuisinesWithTheirImages() throws Exception {
        ActivityCuisine activity = openCuisines(3);
        final ListView list = activity.findViewById(R.id.list);
        // Three cards flattened in order; the second has no label between its name and its tags.
        assertEquals(Arrays.asList("Пиццерия", "Новинка", "#пицца #сыр", "Суши-бар", "#роллы #суши",
                "Напитки", "Скидка", "#морс #лимонад"), TestApp.texts(list));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.delivery).getVisibility());
        for (int id : new int[]{R.id.layout_actions, R.id.distance, R.id.address_rest}) {
            assertEquals(View.GONE, list.getChildAt(0).findViewById(id).getVisibility());
        }
        // Images arrive asynchronously from Glide, so poll until the first card's logo and
        // background are both red.
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The logo is sampled at (32,32), away from its corners, which are transparent, as
                // the rounded-corner check below shows.
                return bitmap(list.getChildAt(0), R.id.logo).getPixel(32, 32) == Color.RED
                        && bitmap(list.getChildAt(0), R.id.image_bg).getPixel(0, 0) == Color.RED;
            }
        });
        // URLs are BuildConfig.HOST plus an /img path; bg2.png does not end in 1.png, so that
        // request reached the loader and got no data.
        assertTrue(urls.containsAll(Arrays.asList(BuildConfig.HOST + "/img/logo1.png", BuildConfig.HOST + "/img/bg2.png")));
        assertEquals("rounded logo corner", 0, bitmap(list.getChildAt(0), R.id.logo).getPixel(0, 0));
        Bitmap noImage = ((BitmapDrawable) activity.getDrawable(R.drawable.no_image)).getBitmap();
        // sameAs compares pixels, so a failed load showing the no_image drawable passes even
        // though it is a different Bitmap object.
        assertTrue(bitmap(list.getChildAt(1), R.id.logo).sameAs(noImage));
        assertTrue(bitmap(list.getChildAt(1), R.id.image_bg).sameAs(noImage));
    }

    @Test
    public void threeCardsShareTheBody() throws Exception {
        // On the default screen, three slots fall under 165 px and the cards stop sharing the
        // body, so this case needs the tall qualifier.
        RuntimeEnvironment.setQualifiers("+h1000dp");
        ActivityCuisine activity = openCuisines(3);
        ListView list = activity.findViewById(R.id.list);
        int slot = slot(activity, 3);
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            assertEquals(slot, card.getHeight());
            assertEquals(slot - 16, card.findViewById(R.id.card_view).getHeight()); // less the 8 dp padding
            // Logo height is 60 % of the slot, truncated by the cast; e.g. a 300 px slot gives
            // 180.
            assertEquals((int) (slot * 0.6f), card.findViewById(R.id.logo).getHeight());
            assertEquals(192, card.findViewById(R.id.logo).getWidth()); // 60 % of 320 px
        }
    }

    @Test
    public void cardsKeepTheirSizesWhenTheContentWouldNotFit() throws Exception {
        // 320x470 px, 1 px a dp: two cards get past 150 dp + 15 dp, short of room for the content.
        ActivityCuisine activity = openCuisines(2);
        int slot = slot(activity, 2);
        // The window is 165 to 150 + 36 + 35 = 221 px: wide enough for the cards to share the
        // body, too small for the content, as the comment above states.
        assertTrue(slot > 165 && slot < 150 + 36 + 35);
        View card = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
        assertEquals(slot, card.getHeight());
        // The card view stays at 150 instead of slot - 16, while the row and the logo still follow
        // the slot.
        assertEquals(150, card.findViewById(R.id.card_view).getHeight());
        assertEquals((int) (slot * 0.6f), card.findViewById(R.id.logo).getHeight());
        // Three cards get less than 165 px; one or four on a tall screen share nothing.
        for (int n : new int[]{3, 1, 4}) {
            if (n == 1) RuntimeEnvironment.setQualifiers("+h1000dp");
            ListView list = openCuisines(n).findViewById(R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(150, list.getChildAt(i).findViewById(R.id.card_view).getHeight());
                // 64 px, not 60 % of a slot, whenever the cards do not share the body.
                assertEquals(64, list.getChildAt(i).findViewById(R.id.logo).getHeight());
            }
        }
    }

    @Test
    public void pickingACuisineOpensItsCategoryOnce() throws Exception {
        ActivityCuisine activity = openCuisines(3);
        ListView list = activity.findViewById(R.id.list);
        // Position 1 is the second cuisine, whose category has id 2, as checked once ActivityMain_
        // starts.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain_.class.getName(), intent.getComponent().getClassName());
        // Cleared first, so the id check below proves ActivityMain_ set the category from the
        // intent and not from leftover static state.
        Settings.category = null;
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, Settings.category.getId());
        RecyclerView menu = main.findViewById(R.id.list);
        assertEquals(Arrays.asList("Роллы"), TestApp.texts(menu.getChildAt(0)));
        assertNull("opened once", main.getSelectedCuisineId());
    }
}
