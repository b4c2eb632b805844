package ru.quarorel.dpsorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android hands a receiver registered on an activity that activity; Robolectric hands it the
 * sender's context. Registered in robolectric.properties (with robolectric.createActivityContexts,
 * so each activity has a context of its own), this makes the host do as Android does, which
 * LifecycleHandler's receivers rely on.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowReceiverContext extends ShadowContextImpl {
    @RealObject
    private Context realContextImpl;
    private final Map<BroadcastReceiver, BroadcastReceiver> forwards = new HashMap<>();

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, null, null, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, null, null, flags);
    }

    @Implementation
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter, String permission,
                                      Handler scheduler, int flags) {
        final Context outer = ReflectionHelpers.callInstanceMethod(realContextImpl, "getOuterContext");
        BroadcastReceiver forward = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        forwards.put(receiver, forward);
        return super.registerReceiver(forward, filter, permission, scheduler, flags);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(forwards.containsKey(receiver) ? forwards.remove(receiver) : receiver);
    }
}
