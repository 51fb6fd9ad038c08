package com.telmevia.util.helper.android.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private static Toast mToast;

    /**
     * Shows a short toast, reusing the one still on screen.
     */
    public static void showToast(Context context, String text) {
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    /**
     * Cancels the shown toast and shows a new one, long when isLong is set.
     */
    public static void showNewToast(Context context, String text, boolean isLong) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context.getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.show();
    }
}
