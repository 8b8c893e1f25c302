/*
 * An ImageButton that draws mText centred over its image using mPaint. setText and setColor both
 * invalidate so the view redraws.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that also draws a text, centred, over its image.
 */
public class MyImageButton extends ImageButton {

    private String mText = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 24 scaled pixels, so at scaledDensity 2 the text is 48 px.
        mPaint.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image draws first, so the text lands on top of it.
        super.onDraw(canvas);
        // This centres the text: ascent is negative, so height 100, ascent -22 and descent 6 give
        // a baseline of (100 + 22 - 6) / 2 = 58.
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        canvas.drawText(mText, getWidth() / 2f, y, mPaint);
    }
}
