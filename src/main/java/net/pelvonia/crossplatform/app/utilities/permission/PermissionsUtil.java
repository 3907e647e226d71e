/*
 * Lets code without an activity result callback request runtime permissions. requestPermission
 * answers at once when everything is already held. Otherwise it stores the listener in a static
 * map under a fresh key and starts PermissionActivity with the permissions and that key. The
 * activity later removes the listener through takeListener and calls it, so a listener stays in
 * the map until its activity answers.
 */
package net.pelvonia.crossplatform.app.utilities.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permission requests for callers that have no result callback of their own: the answer
 * comes back through a PermissionListener.
 */
public class PermissionsUtil {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_KEY = "key";

    // Listeners waiting for PermissionActivity's answer, by request key.
    private static final Map<String, PermissionListener> listeners = new HashMap<String, PermissionListener>();

    /**
     * Grants at once when every permission is held; otherwise asks the user through
     * PermissionActivity, which answers the listener.
     */
    public static void requestPermission(Context context, PermissionListener listener, String[] permissions) {
        // An empty permissions array leaves allGranted true, so the listener is granted without
        // any prompt.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            // In this path the listener runs on the caller's thread, before this method returns.
            listener.permissionGranted(permissions);
            return;
        }
        String key = String.valueOf(System.nanoTime());
        // The map is locked because a request and PermissionActivity's answer may come from
        // different threads.
        synchronized (listeners) {
            listeners.put(key, listener);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_KEY, key);
        // NEW_TASK lets a context that is not an activity, such as a service or the application,
        // start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static PermissionListener takeListener(String key) {
        synchronized (listeners) {
            return listeners.remove(key);
        }
    }
}
