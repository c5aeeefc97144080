package com.solmetix.nofinasia.offline2019;

import android.content.Context;

/** The app's name, as the share text uses it when nothing else is known. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label. */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
