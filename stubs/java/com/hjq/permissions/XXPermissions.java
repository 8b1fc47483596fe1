// Stand-in for getActivity's XXPermissions (not served by any registry): asks Android for runtime
// permissions through the activity's ActivityResultRegistry and reports the granted ones. When all
// are already granted, or the context belongs to no ComponentActivity, it reports the current
// state at once.
package com.hjq.permissions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {
    private static final AtomicInteger NEXT_REQUEST = new AtomicInteger();

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public static boolean isGranted(Context context, List<String> permissions) {
        for (String permission : permissions) {
            // Every permission, special ones included, is checked with checkSelfPermission, while
            // XXPermissions checks special permissions such as SYSTEM_ALERT_WINDOW through their
            // own system settings APIs.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public XXPermissions permission(List<String> permissions) {
        for (String permission : permissions) {
            if (!this.permissions.contains(permission)) this.permissions.add(permission);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> permissions = new ArrayList<>(this.permissions);
        ComponentActivity activity = findActivity(context);
        if (activity == null || isGranted(context, permissions)) {
            report(context, permissions, Collections.emptyMap(), callback);
            return;
        }
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "XXPermissions#" + NEXT_REQUEST.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher[0].unregister();
                    report(activity, permissions, result, callback);
                });
        launcher[0].launch(permissions.toArray(new String[0]));
    }

    /** onGranted with the permissions granted in the answer or already, if there are any. */
    private static void report(Context context, List<String> permissions, Map<String, Boolean> answer,
                               OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (Boolean.TRUE.equals(answer.get(permission))
                    || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        if (callback != null && !granted.isEmpty()) {
            callback.onGranted(granted, granted.size() == permissions.size());
        }
    }

    private static ComponentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof ComponentActivity) return (ComponentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
