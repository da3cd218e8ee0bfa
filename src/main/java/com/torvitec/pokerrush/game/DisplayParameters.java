/*
 * Computes one UI scale factor at class load: the display density multiplied by 1.3, 1.2 or 1.1
 * when the screen's sides in dp reach the given thresholds. The branches are checked largest
 * first, so a screen matching several takes the biggest factor; e.g. 960 × 600 dp at density 2.0
 * gives 2.6.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.gamecolony.base.BaseApplication;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

/**
 * UI scale derived from current display density and resolution
 */
public class DisplayParameters
{
    public static final float DEFAULT_SCALE;

    static
    {
        Display display = ((WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int actualWidth = display.getWidth();
        int actualHeight = display.getHeight();

        int widthDP = DIPConvertor.pxtodp(actualWidth);
        int heightDP = DIPConvertor.pxtodp(actualHeight);

        // determine shortest and longest side
        int shortSide = Math.min(widthDP, heightDP);
        int longSide = Math.max(widthDP, heightDP);

        float scale = metrics.density;

        if (longSide >= 900 && shortSide >= 580)
        {
            scale *= 1.3f;
        }
        else if (longSide >= 780 && shortSide >= 580)
        {
            scale *= 1.2f;
        }
        else if (longSide >= 590 && shortSide >= 350)
        {
            scale *= 1.1f;
        }

        Log.i("UI scale is set to " + scale + " (" + longSide + "x" + shortSide + ")");

        DEFAULT_SCALE = scale;
    }

    private DisplayParameters()
    {
        // Holds only static members; constructing it always throws.
        throw new UnsupportedOperationException();
    }

    public static int scale(int dimension)
    {
        // Rounds to the nearest pixel, e.g. 10 at scale 2.6 gives 26.
        return Math.round(dimension * DEFAULT_SCALE);
    }

    public static float scale(float dimension)
    {
        return dimension * DEFAULT_SCALE;
    }
}
