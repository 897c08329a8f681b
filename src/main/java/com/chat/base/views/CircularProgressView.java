/*
 * Draws a fixed ring. Both paints share a round-capped stroke set in the constructor, and onDraw
 * lays a full track circle and a quarter arc into a rect inset from the view's size; setProgColor
 * only recolours the arc and redraws.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Busy ring shown over a file cell while it loads: a track and an arc in the accent. */
public class CircularProgressView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp in pixels, so density 2 gives 6 px.
        float width = 3 * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{backPaint, progPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        backPaint.setColor(0x33000000);
    }

    public void setProgColor(int color) {
        progPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is inset so the ring is not clipped: a 6 px stroke in a 100 px view is
        // drawn from 3 to 97.
        float inset = progPaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(rect, 0, 360, false, backPaint);
        canvas.drawArc(rect, -90, 90, false, progPaint);
    }
}
