/*
 * Converts between pixels and density-independent pixels using the display density, and reports
 * the default display's size in dp.
 */
package ru.telnovel.betstand_android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.telnovel.betstand_android.ApplicationContext;

public class ScreenUtil {

    public static ScreenSize getScreenDpSize() {
        Display display = ((WindowManager)ApplicationContext.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = ApplicationContext.getInstance().getResources().getDisplayMetrics().density;
        // Example: 1080 by 1920 pixels at density 3.0 gives 360 by 640 dp; the int cast below
        // drops any fraction.
        float dpWidth  = outMetrics.widthPixels / density;
        float dpHeight = outMetrics.heightPixels / density;
        return new ScreenSize((int)dpWidth, (int)dpHeight);
    }

    public static float dpToPx(Context context, float dp) {
        // Returns -1 instead of a size when there is no context to read the density from.
        if(context == null) return -1;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 2.0 is 32 px; pxToDp divides instead of multiplying.
        return dp * density;
    }

    public static float pxToDp(Context context, float px) {
        if(context == null) return -1;
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    public static class ScreenSize{
        public ScreenSize(int width, int height){
            this.widthDp = width;
            this.heightDp = height;
        }

        public int widthDp;
        public int heightDp;
    }
}
