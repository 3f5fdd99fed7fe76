/*
 * Renders a drawable resource into a new ARGB bitmap sized to the notification large-icon
 * dimensions, stretching it to fill the whole area.
 */
package com.ralrario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ralrario.R;

public class DrawableUtils {

    public static Bitmap getBitmap(Context context, int resId) {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int width = (int) context.getResources().getDimension(R.dimen.notification_large_icon_width);
        int height = (int)context.getResources().getDimension(R.dimen.notification_large_icon_height);
        Drawable d = context.getResources().getDrawable(resId, null);

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, width, height);
        d.draw(c);
        return b;
    }
}
