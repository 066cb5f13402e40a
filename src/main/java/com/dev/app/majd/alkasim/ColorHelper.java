package com.dev.app.majd.alkasim;

import android.content.Context;

/** The fallback subject of the share text "Listening to %s": the app's name. */
final class ColorHelper {
    private ColorHelper() {
    }

    /** The string resource of the app's label; never -1, so callers resolve it only once. */
    static int getDefaultColor(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of the resource getDefaultColor returned. */
    static String getThemeName(Context context, int resId) {
        return context.getString(resId);
    }
}
