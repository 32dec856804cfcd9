package com.drarovo.ice.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.UUID;

/**
 * The device id sent to the server, and the split of a "+<code> <number>" phone string.
 */
public class UuidHelper {

    /**
     * Request code of the phone-state permission; the screens re-read the id when it is granted.
     */
    private static final int READ_PHONE_REQUEST = 4;

    /**
     * A UUID made from the device's ANDROID_ID, so it stays the same across installs. Without the
     * phone-state grant it is "" and, from an activity, the grant is asked for with request 4.
     */
    public static String getUniqueID(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                RuntimePermissionChecker.grantReadPhone((Activity) context, READ_PHONE_REQUEST);
            }
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A host without an ANDROID_ID (e.g. a test) still gets one fixed id.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    /**
     * "+86 13800000000" gives "+86"; null when the string has no "+<code> " part.
     */
    public static String getPhoneCountryCode(String phone) {
        if (phone == null || !phone.startsWith("+") || phone.indexOf(' ') < 0) {
            return null;
        }
        return phone.substring(0, phone.indexOf(' '));
    }

    /**
     * "+86 13800000000" gives "13800000000"; a string without a code part is returned whole.
     */
    public static String getPhoneNumber(String phone) {
        if (getPhoneCountryCode(phone) == null) {
            return phone;
        }
        return phone.substring(phone.indexOf(' ') + 1).trim();
    }
}
