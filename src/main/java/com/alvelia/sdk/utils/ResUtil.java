/*
 * Finds Android resource IDs by name at run time in the app's own package; each public getter only
 * fixes the resource type passed to Resources.getIdentifier.
 */
package com.alvelia.sdk.utils;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResUtil {

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getAnimId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    private static int getResId(Context context, String name, String type) {
        // getIdentifier gives 0 when no resource of that name and type exists, so a misspelled
        // name comes back as ID 0, not as an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
