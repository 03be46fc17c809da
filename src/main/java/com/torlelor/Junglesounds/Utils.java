/*
 * Finds a screen title through resource arrays and resource names, falling back to the app name.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.content.res.Resources;

public class Utils {

    /**
     * `activityIndex` points into `activity_000_classes`; the title is that activity's
     * "<class>_activity_title" string. An index of -1, or an activity without such a string,
     * gives the app name.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        Resources resources = context.getResources();
        if (activityIndex != -1) {
            // Only -1 means "no activity"; an index outside the array throws
            // ArrayIndexOutOfBoundsException.
            String className = resources.getStringArray(R.array.activity_000_classes)[activityIndex];
            // The name is the class entry plus a suffix, so "Main" looks up "Main_activity_title";
            // getIdentifier returns 0 when no such string exists.
            int id = resources.getIdentifier(className + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return resources.getString(id);
            }
        }
        return resources.getString(R.string.app_name);
    }
}
