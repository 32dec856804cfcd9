package com.drarovo.ice.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarovo.ice.R;

/**
 * Message dialogs with one OK button, and the network check made before each request.
 */
public class DialogHelper {

    /**
     * Built, not shown: the caller calls show(). OK cancels the dialog, so the listener runs for
     * OK and for back alike.
     */
    public static AlertDialog showErrorDialog(Context context, String message,
                                              DialogInterface.OnCancelListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setOnCancelListener(listener)
                .setPositiveButton(R.string.allow_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    public static AlertDialog showSomethingWentWrongErrorDialog(Context context,
                                                                DialogInterface.OnCancelListener listener) {
        return showErrorDialog(context, context.getString(R.string.error_message), listener);
    }

    public static AlertDialog showInternetErrorDialog(Context context,
                                                      DialogInterface.OnCancelListener listener) {
        return showErrorDialog(context, context.getString(R.string.no_internet_message), listener);
    }

    /**
     * Shows the message at once; OK only closes it.
     */
    public static void showDialogWithOkButton(Context context, String message) {
        showErrorDialog(context, message, null).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
