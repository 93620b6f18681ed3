/*
 * Reads the orientation and the display height from an activity's resources.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class ULTool {

    /**
     * Returns true only for ORIENTATION_LANDSCAPE; portrait and undefined orientations give false.
     */
    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's height in pixels.
     */
    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
