/*
 * Static helpers for the screens: pixel conversion, price formatting, the keyboard, a single
 * shared progress dialog, and the rating and restart dialogs. Each rating dialog builds a JSON
 * feedback object, lets the user pick whole stars up to five, and sends the result through
 * RequestManager on a BackgroundExecutor thread, because that request blocks.
 * RoundedCornersTransform is a Glide transformation whose equals, hashCode and cache key all
 * depend on its radius and margin in pixels.
 */
package ru.quarorel.dpsorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Collection;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity_;
import ru.quarorel.dpsorder.server.RequestManager;

/**
 * Helpers shared by the screens: sizes, formats, the keyboard, and the app's dialogs.
 */
public class Utils {
    /**
     * Only one progress dialog is tracked at a time; showProgress closes the previous one before
     * opening another, so hideProgress always reaches the latest.
     */
    private static ProgressDialog progress;

    public static boolean isEmpty(Collection<?> collection) {
        // Treats null the same as an empty collection.
        return collection == null || collection.isEmpty();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than a Context's; for example, 16 dp at density
        // 2.75 gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The background of a label too long for label_background: a rounded box of that colour with
     * tighter corners.
     */
    public static Drawable getLabelDrawable(Context context, String color) {
        GradientDrawable drawable = new GradientDrawable();
        // The corner radius is 4 dp, converted to pixels with the context's density.
        drawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 4);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    /**
     * A price without trailing zeros: 450.0 gives "450", 520.5 gives "520.5" in the default
     * locale's separator.
     */
    public static String doubleToFormattedString(Double value) {
        // Shows at most two decimals and drops trailing zeros; for example, 3.456 becomes 3.46
        // under DecimalFormat's default half-even rounding. A null value is not accepted by
        // format.
        return new DecimalFormat("0.##").format(value);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view, the decor view's token still names the window, so the keyboard
        // can still be hidden.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showProgress(Context context) {
        // Closing first keeps a second call from leaving an earlier dialog on screen with nothing
        // left to dismiss it.
        hideProgress();
        progress = ProgressDialog.show(context, null, context.getString(R.string.loading));
    }

    public static void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Cleared even when the dialog was already gone, so a later call does nothing.
        progress = null;
    }

    /**
     * Thanks the user for the rating the server has received for order id.
     */
    public static void showRate(Context context, int id) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_thanks)
                .setMessage(context.getString(R.string.rate_received, id))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks the user to rate an order; dialogType tells the server which feedback this is.
     */
    public static void showFeedbackDialog(Context context, int dialogType, Integer orderNumber) {
        JSONObject feedback = new JSONObject();
        try {
            // putOpt leaves out the order key when orderNumber is null. put throws only for a null
            // key or a non-finite number, neither of which can happen here, so the checked
            // exception is rethrown unchecked.
            feedback.put("type", "order").put("dialog_type", dialogType).putOpt("order", orderNumber);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        showRatingDialog(context, context.getString(R.string.rate_order), feedback);
    }

    /**
     * Asks the user to rate the service of the restaurant that took the order.
     */
    public static void showServiceDialog(Context context, String restaurantName, int orderNumber) {
        JSONObject feedback = new JSONObject();
        try {
            // The restaurant key is left out when restaurantName is null, while the order number
            // is always written.
            feedback.put("type", "service").putOpt("restaurant", restaurantName).put("order", orderNumber);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The title fills the rate_service string with the restaurant name and then the order
        // number.
        showRatingDialog(context, context.getString(R.string.rate_service, restaurantName, orderNumber), feedback);
    }

    private static void showRatingDialog(Context context, String title, final JSONObject feedback) {
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // A step of 1 keeps the rating to whole stars, so the int cast below loses nothing.
        ratingBar.setStepSize(1);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(ratingBar)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The send runs off the UI thread because RequestManager blocks on the
                        // network.
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The rating is read when the task runs; if no star was
                                    // picked, the RatingBar reports 0 and 0 is sent.
                                    feedback.put("rating", (int) ratingBar.getRating());
                                    RequestManager.getInstance().sendFeedback(feedback);
                                } catch (Exception e) {
                                    // Any failure, whether JSON or network, is only logged; the
                                    // user is not told and nothing retries.
                                    Log.w("Feedback", "not sent", e);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Offers to restart the app after the system language changed, so its texts follow it.
     */
    public static void showLocaleChangedDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.locale_changed)
                .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NEW_TASK together with CLEAR_TASK ends every activity in the task and
                        // starts the splash as the new root, so every screen is built again.
                        SplashActivity_.intent(activity)
                                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Rounds the corners of an image, radius and margin given in dp.
     */
    public static class RoundedCornersTransform extends BitmapTransformation {
        private final float radius;
        private final float margin;

        /**
         * Converts from dp once, so the fields hold pixels; for example, radius 8 at density 3
         * gives 24 px.
         */
        public RoundedCornersTransform(Context context, int radius, int margin) {
            float density = context.getResources().getDisplayMetrics().density;
            this.radius = radius * density;
            this.margin = margin * density;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
            // The output keeps the source's size rather than outWidth and outHeight, and its
            // bitmap is requested from Glide's pool.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            // Alpha is needed so the corners and the margin outside the rounded rectangle stay
            // transparent.
            result.setHasAlpha(true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The shader paints the source's own pixels inside a rectangle inset by margin on
            // every side; for example, a 200x100 bitmap with a 6 px margin is drawn from (6,6) to
            // (194,94).
            new Canvas(result).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
                    source.getHeight() - margin), radius, radius, paint);
            return result;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The key holds the radius and margin, so transforms with different values never share
            // cached results.
            messageDigest.update(("RoundedCornersTransform" + radius + "/" + margin).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean equals(Object other) {
            // Compares the same two values that the cache key holds, so equal transforms also have
            // equal keys.
            return other instanceof RoundedCornersTransform && ((RoundedCornersTransform) other).radius == radius
                    && ((RoundedCornersTransform) other).margin == margin;
        }

        @Override
        public int hashCode() {
            // Combines the same two floats that equals compares, so equal transforms hash alike.
            return Float.hashCode(radius) * 31 + Float.hashCode(margin);
        }
    }
}
