package com.telmevia.util.helper.android.content.pm;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    /**
     * The installed version code of this app, or 0 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
