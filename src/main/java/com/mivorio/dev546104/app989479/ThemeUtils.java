/*
 * Static helpers that each read one theme attribute: resolveColor and getThemeColor obtain a
 * one-entry TypedArray, read its colour and recycle it, while resolveAttr asks
 * Theme.resolveAttribute for a resource id. For colours on the toolbar, callers first wrap the
 * context with resolveTheme and the toolbar's theme, then pass that wrapper to getTextColor or
 * getInactiveColor.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme, and from the toolbar's theme for the music
 * controls that sit on it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute such as colorPrimary holds. */
    public static int resolveColor(Context context, int attr) {
        // obtainStyledAttributes reads from the context's theme; an attribute that is missing or
        // not a colour yields the default 0, which is fully transparent.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // TypedArrays are pooled, so each one is recycled as soon as it has been read and must not
        // be used afterwards.
        a.recycle();
        return color;
    }

    /** The resource id that a theme attribute holds, 0 when it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value; an attribute
        // that holds a literal value such as a colour has resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through a theme, such as the toolbar's. */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context: the colour of controls drawn in it. */
    public static int getTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The dimmer secondary text colour of a themed context, or the fallback when it has none. */
    public static int getInactiveColor(Context themed, int fallback) {
        return getThemeColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getThemeColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
