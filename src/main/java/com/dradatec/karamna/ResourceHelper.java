package com.dradatec.karamna;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names for share texts.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The label of the screen at this index of activity_000_classes, or the app's name when the
     * index is out of range or the screen is unknown.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(new ComponentName(context, classes[index]), 0)
                        .loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }

    /** The index of the screen in activity_000_classes (for getTitle), or -1 when it is not listed. */
    public static int getScreenIndex(Context context) {
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }

    /** The index of the screen class in activity_000_classes, for getTitle; -1 when absent. */
    public static int getSourceId(Context context, String className) {
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }
}
