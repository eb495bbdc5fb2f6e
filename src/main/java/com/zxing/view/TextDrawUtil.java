/*
 * Draws a string centered horizontally and vertically inside a rectangle, overwriting the caller's
 * paint size, color, typeface and anti-aliasing first.
 */
package com.zxing.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

public class TextDrawUtil {

    public static void drawText(Paint paint, Canvas canvas, String strText, float x, float y, float width, float height, int bgColor,
                                int textTypefaceColor, int radius, int textSize) {
        // Nothing is drawn for null paint or canvas, or null or empty text.
        if (paint == null || canvas == null || TextUtils.isEmpty(strText)) {
            return;
        }

        paint.setTextSize(textSize);
        paint.setColor(textTypefaceColor);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        float fontLen = paint.measureText(strText);
        // For example, width 100 and text 40 wide start 30 past x.
        float startx = x + (width - fontLen) / 2.0f;
        //求出基线的y轴坐标
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        float fontLead = (fontMetrics.leading - fontMetrics.ascent);
        // Ascent is negative, so subtracting it moves the baseline below the centered block's top.
        float starty = y + (height - fontHeight) / 2.0f + fontLead;
        canvas.drawText(strText, startx, starty, paint);
    }
}
