/*
 * Looks up a screen's title by its position in the activity_000_classes string array. It resolves
 * the class name against the package to an activity component and loads the label the package
 * manager holds for it.
 */
package com.welvivik.karam.androapp2020;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index of activity_000_classes; the app's label when
     * the index names none.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();

        if ((index >= 0) && (index < classes.length)) {
            try {
                // Array entries are class names relative to the package, so an entry "Main"
                // becomes the package name plus ".Main". An entry naming no declared activity
                // throws NameNotFoundException and drops to the app label below, as does an index
                // of -1.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
