package com.elmelix.appstechstudio.ah.nnvideoeditor.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Messages for the user (a Toast) and for the developer (the log).
 */
public class MessageUtil {
    private static final String TAG = "VideoEditor";

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
