package com.valtaria.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog shown while a request is under way.
 */
public class NetworkProgress {
    private static ProgressDialog dialog;

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Safe to call when nothing shows. */
    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the activity that showed it is gone already
            }
        }
        dialog = null;
    }
}
