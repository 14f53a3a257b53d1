package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.content.Context;

/**
 * Facts of the screen that layouts pick from.
 */
public class ScreenUtils
{

    // A tablet-width screen: 600dp or more on its smallest side
    public static boolean isWideScreen(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The display's width in pixels
    public static int getDisplayWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
