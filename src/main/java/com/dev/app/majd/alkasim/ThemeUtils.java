package com.dev.app.majd.alkasim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme (R.attr.toolbar_theme) and of the activity theme. */
final class ThemeUtils {
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a reference attribute of the context's theme points to, 0 when unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme resId laid over it. */
    static Context obtainTheme(Context context, int resId) {
        return new ContextThemeWrapper(context, resId);
    }

    /** The primary text colour of the (toolbar) theme of context. */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The secondary text colour of the (toolbar) theme, else primaryColor at half alpha. */
    static int getSecondaryColor(Context themed, int primaryColor) {
        return getColor(themed, android.R.attr.textColorSecondary,
                (primaryColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24));
    }

    /** A colour attribute of the context's theme, 0 when unset. */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
