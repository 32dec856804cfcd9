package com.drarovo.ice.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each grant method answers true when the permissions are already held; otherwise it asks for
 * them with the given request code and answers false, and the result arrives in the activity's
 * onRequestPermissionsResult.
 */
public class RuntimePermissionChecker {

    public static boolean grantLocationAccess(Activity activity, int requestCode) {
        return grant(activity, requestCode,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean grantCameraAccess(Activity activity, int requestCode) {
        return grant(activity, requestCode, Manifest.permission.CAMERA);
    }

    public static boolean grantGalleryWrite(Activity activity, int requestCode) {
        return grant(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean grantReadPhone(Activity activity, int requestCode) {
        return grant(activity, requestCode, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * True only when there is at least one result and every one is a grant.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean grant(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
