// Stand-in for the support library's ActivityCompat: runtime permission calls handed on to the framework (stubs/, see README).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

/** Below API 23 permissions are granted at install time, so there is nothing to ask for. */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 no result callback follows, unlike the library.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
