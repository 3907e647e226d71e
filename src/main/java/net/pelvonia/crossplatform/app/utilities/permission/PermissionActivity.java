/*
 * The screen PermissionsUtil starts when a permission is missing. It shows the system request for
 * the permissions named in its intent, then removes the waiting listener by the intent's key,
 * answers it once and closes. The listener is told granted only when every result is granted.
 */
package net.pelvonia.crossplatform.app.utilities.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for PermissionsUtil's permissions and hands the answer to the waiting listener.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(PermissionsUtil.EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // takeListener removes the entry, so a repeated result finds null and the activity just
        // finishes.
        PermissionListener listener = PermissionsUtil.takeListener(getIntent().getStringExtra(PermissionsUtil.EXTRA_KEY));
        if (listener != null) {
            // An empty result array, which the system gives when the request is interrupted,
            // counts as denied.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) listener.permissionGranted(permissions);
            else listener.permissionDenied(permissions);
        }
        finish();
    }
}
