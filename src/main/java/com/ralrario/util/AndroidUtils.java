/*
 * Converts dp to pixels by scaling with the screen density and rounding to nearest.
 */
package com.ralrario.util;

import android.content.Context;

public class AndroidUtils {

    public static int dp2px(Context context, Integer dip){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }
}
