/*
 * Ties app-wide broadcast receivers to whichever activity is currently alive, so that each
 * broadcast is handled by that activity and acts on it. The feedback, promotion and exit receivers
 * are registered on resume, while the locale receiver is registered on create. The feedback
 * receivers are removed on pause, and the promotion, exit and locale receivers on destroy. Each
 * registration uses the activity as context, so onReceive gets that activity and can cast it. A
 * locale change only sets shouldRestartApp, which the next resume turns into a dialog. On resume,
 * an empty menu while delivery is available sends the unauthorized broadcast, which the exit
 * receiver turns into a return to the splash screen.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private boolean shouldRestartApp = false;

    /**
     * Static, so it is shared by all instances. It is set after the promotion receiver is
     * registered on any non-splash resume, and cleared whenever any non-splash activity is
     * destroyed.
     */
    private static boolean isPromotionReceiverRegistered = false;

    public static boolean isPromotionReceiverRegistered() {
        return isPromotionReceiverRegistered;
    }

    /**
     * The cast to Activity holds because this receiver is only registered with an activity as
     * context. The activity finishes itself and the splash screen is started in a new task.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( final Context context, Intent intent )
        {
            ((Activity)context).finish();

            SplashActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    };

    private BroadcastReceiver promotionPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( final Context context, Intent intent )
        {
            // Stays -1 when the extra is missing and is passed on unchanged.
            int actionId = intent.getIntExtra("promo_action", -1);
            // Only the main activity reacts to a promotion; any other activity receives the
            // broadcast and ignores it.
            if (context instanceof ActivityMain) {
                ((ActivityMain) context).setPromoAction(actionId);
                ((ActivityMain) context).expandAction();
            }
        }
    };

    // Получена оценка пользователя
    private BroadcastReceiver feedbackDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int dialogType = intent.getIntExtra("id", -1);
            Utils.showRate(context, dialogType);
            // Always passes status 3, whatever dialog type arrived in the extra.
            updateOrderStatus(context, 3);
        }
    };

    // Кнопка обратной связи по заказу
    private BroadcastReceiver feedbackOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int dialogType = intent.getIntExtra("dialogType", -1);
            Utils.showFeedbackDialog(context, dialogType, null);
            // The same dialog type value serves both as the dialog kind and as the order status
            // handed to the history screens.
            updateOrderStatus(context, dialogType);
        }
    };

    // Проверка обслуживания
    private BroadcastReceiver feedbackServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String restaurantName = intent.getStringExtra("restaurant_name");
            // Stays -1 if the sender left out the number.
            int orderNumber = intent.getIntExtra("restaurant_number", -1);
            Utils.showServiceDialog(context, restaurantName, orderNumber);
        }
    };

    // Изменение языка системы
    private BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Nothing is shown here; the dialog is deferred to the next onActivityResumed, which
            // reads and resets this flag.
            shouldRestartApp = true;
        }
    };

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState )
    {
        // Registered for every activity and kept until onActivityDestroyed, so a locale change is
        // caught even while the activity is in the background.
        activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onActivityDestroyed( Activity activity )
    {
        try
        {
            // The exit receiver is registered only for activities outside the longer list in
            // onActivityResumed. For activities such as ActivityCity, this unregister throws
            // IllegalArgumentException, which the empty catch swallows.
            if (!( activity instanceof SplashActivity ) && !( activity instanceof ActivityBrand ) &&
                    !( activity instanceof ActivityBrandOldDesign ) && !( activity instanceof ActivityCuisine ) &&
                    !( activity instanceof ActivityMain ))
            {
                activity.unregisterReceiver(exitReceiver);
            }
        }
        catch (Exception e) {};

        try
        {
            // The flag is cleared here even if another living activity still has its own
            // registration.
            if (!( activity instanceof SplashActivity ))
            {
                activity.unregisterReceiver(promotionPushReceiver);
                isPromotionReceiverRegistered = false;
            }
        }
        catch (Exception e) {};

        // Not wrapped in try, because onActivityCreated registered this receiver for every
        // activity.
        activity.unregisterReceiver(localeChangedReceiver);
    }

    @Override
    public void onActivityPaused( Activity activity )
    {
        try
        {
            // The three feedback receivers live only between resume and pause, so feedback dialogs
            // appear only over the foreground activity.
            if (!(activity instanceof SplashActivity))
            {
                activity.unregisterReceiver(feedbackDoneReceiver);
                activity.unregisterReceiver(feedbackOrderReceiver);
                activity.unregisterReceiver(feedbackServiceReceiver);
            }
        }
        catch (Exception e) {};
    }

    @Override
    public void onActivityResumed( Activity activity )
    {
        try
        {
            if (!( activity instanceof SplashActivity ) && !( activity instanceof ActivityBrand ) &&
                    !( activity instanceof ActivityBrandOldDesign ) &&
                    !( activity instanceof ActivityCuisine ) && !( activity instanceof ActivityCity ) &&
                    !( activity instanceof ActivityRegistration ) && !( activity instanceof ActivitySMSRegistration ) &&
                    !( activity instanceof ActivityMyCard ) && !( activity instanceof ActivityNoCard ) &&
                    !( activity instanceof ActivityMain ))
            {
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
                ContextCompat.registerReceiver(activity, exitReceiver, new IntentFilter("ru.quarorel.dpsorder.shaurma.UNAUTHORIZED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        catch (Exception e) {};

        try
        {
            if (!(activity instanceof SplashActivity))
            {
                ContextCompat.registerReceiver(activity, promotionPushReceiver, new IntentFilter("ru.quarorel.dpsorder.shaurma.PROMOTION_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
                isPromotionReceiverRegistered = true;
            }
        }
        catch (Exception e) {};

        try
        {
            if (!(activity instanceof SplashActivity))
            {
                ContextCompat.registerReceiver(activity, feedbackDoneReceiver, new IntentFilter("ru.quarorel.dpsorder.shaurma.FEEDBACK.DONE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(activity, feedbackOrderReceiver, new IntentFilter("ru.quarorel.dpsorder.shaurma.FEEDBACK.ORDER"), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(activity, feedbackServiceReceiver, new IntentFilter("ru.quarorel.dpsorder.shaurma.FEEDBACK.SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        catch (Exception e) {};

        // The broadcast goes out through the application context. If this activity registered the
        // exit receiver just above, that receiver finishes it and restarts from the splash screen.
        if (Utils.isEmpty(RealmManager.getInstance().getMenu()))
        {
            if (Settings.isDeliveryAvailable())
            {
                Intent intent = new Intent("ru.quarorel.dpsorder.shaurma.UNAUTHORIZED");
                final Context context = MainApplication_.getInstance().getApplicationContext();
                context.sendBroadcast(intent);
            }
        }

        // One-shot: resetting the flag means a single locale change shows the dialog only once.
        if (shouldRestartApp)
        {
            Utils.showLocaleChangedDialog(activity);
            shouldRestartApp = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState )
    {
    }

    @Override
    public void onActivityStarted( Activity activity )
    {
    }

    @Override
    public void onActivityStopped( Activity activity )
    {
    }

    /**
     * Refreshes the history list only when the main activity is showing the history fragment. The
     * detail screen receives the status value itself.
     */
    private void updateOrderStatus(Context activity, int status) {
        if (activity instanceof ActivityMain) {
            Fragment fragment = ((ActivityMain) activity).getCurrentFragment();
            if (fragment instanceof FragmentHistory) {
                ((FragmentHistory) fragment).refreshHistory();
            }
        }
        if (activity instanceof ActivityHistoryDetails) {
            ((ActivityHistoryDetails) activity).updateStatus(status);
        }
    }
}
