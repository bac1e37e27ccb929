/*
 * Checks that PermissionRequester passes the permissions and the request code through to the
 * activity's request, which the Robolectric shadow records. It also checks that an empty
 * permission name is refused with an IllegalArgumentException.
 */
package permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    @Test
    public void requestReachesTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        PermissionRequester.requestAppPermissions(activity, permissions, 5);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void emptyPermissionIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () ->
                PermissionRequester.requestAppPermissions(activity, new String[]{Manifest.permission.CAMERA, ""}, 5));
        // The message lists the array in brackets, so the empty entry shows as nothing after the
        // comma.
        assertEquals("Permission request for permissions [android.permission.CAMERA, ] must not contain null or empty values", error.getMessage());
    }
}
