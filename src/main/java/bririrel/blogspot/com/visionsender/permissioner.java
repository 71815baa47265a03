/*
 * Checks and requests the write-external-storage permission, treating it as granted where it is
 * not needed.
 */
package bririrel.blogspot.com.visionsender;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

public final class permissioner {
    /**
     * Null from Android R on, where this permission is not requested, so checks pass at once.
     */
    private final static String permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
    private final static int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 1;

    public final static boolean checkPermissionForWriteExternalStorage(@NonNull Activity context) {
        // Below M permissions are granted at install, so no runtime check is made.
        return (permission == null) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(permission)));
    }

    public final static boolean requestPermissionForWriteExternalStorage(@NonNull Activity context) {
        if(!checkPermissionForWriteExternalStorage(context)) {
            context.requestPermissions(new String[]{permission}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            // False means only that the request was sent; the answer arrives later in the
            // activity's permission-result callback with request code 1.
            return false;
        }
        return true;
    }
}
