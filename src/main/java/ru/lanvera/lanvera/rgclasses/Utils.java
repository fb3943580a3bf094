/*
 * Masks screenLayout down to its size bits and counts every size class from large upward, because
 * the size constants are ordered.
 */
package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {

    /**
     * true on a large or extra-large screen
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
