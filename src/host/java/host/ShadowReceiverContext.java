/*
 * Replaces the context that a registered BroadcastReceiver's onReceive is given. It finds the
 * receiver's registration by identity in the application shadow and takes the context it
 * registered with. It then searches ActivityThread's activity records through reflection for an
 * activity whose base context is that context, and passes that activity on if one is found.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of broadcasts: Android hands a registered receiver the context that registered
 * it (e.g. the activity), where Robolectric hands it the sender's.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {
    @RealObject
    BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // A receiver that is not registered matches no wrapper and keeps the sender's context.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (wrapper.broadcastReceiver == realReceiver) {
                context = wrapper.context;
                Map<?, ?> records = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mActivities");
                for (Object record : records.values()) {
                    Activity activity = ReflectionHelpers.getField(record, "activity");
                    // The loop does not stop at a match, so the last matching record wins; a
                    // record with a null activity is skipped.
                    if (activity != null && activity.getBaseContext() == wrapper.context) context = activity;
                }
            }
        super.onReceive(context, intent, abort);
    }
}
