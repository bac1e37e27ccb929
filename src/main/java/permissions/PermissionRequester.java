/*
 * Requests runtime permissions for an activity through one static method. From API 23 the activity
 * may first validate the request code, and then the platform request follows. Below that, a
 * main-thread callback checks each permission against the package and passes the results to the
 * activity, which must then implement PermissionResultListener.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import compat.ActivityBase;

import java.util.Arrays;

public class PermissionRequester extends ActivityBase {

    public interface PermissionResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface RequestCodeValidator {
        void validateRequestCode(int requestCode);
    }

    /**
     * One null or empty name rejects the whole array before anything is requested.
     */
    public static void requestAppPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException(new StringBuilder("Permission request for permissions ").append(Arrays.toString(permissions)).append(" must not contain null or empty values").toString());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity instanceof RequestCodeValidator) {
                ((RequestCodeValidator) activity).validateRequestCode(requestCode);
            }
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // The post delivers the results after this method returns, as the platform path does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                int[] grantResults = new int[permissions.length];
                PackageManager packageManager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                for (int index = 0; index < permissions.length; index++) {
                    // Each result is PERMISSION_GRANTED or PERMISSION_DENIED for the same index in
                    // permissions.
                    grantResults[index] = packageManager.checkPermission(permissions[index], packageName);
                }
                ((PermissionResultListener) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
