/*
 * Draws the whole bottom bar by hand: a white rounded panel with a shadow, then for each visible
 * menu item an icon, a label sized to fit, an optional highlight and an optional badge, all in
 * density-independent units. Touches are taken from the child item views and turned into a
 * selection by which equal-width slot the finger lifts in, so touch handling and drawing both
 * split the width evenly among visible items. The item order, visibility, selected id and badges
 * come from the inherited menu state, and every draw call shares one Paint that color() resets
 * first.
 */
package com.chat.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** Draws the reference bottom bar itself and selects tabs by the
 * horizontal position of a tap. */
public class ReferenceNavigationView extends BottomNavigationView {
    /**
     * Shared by every draw step; color() resets its shader and style, but typeface, text size and
     * alignment carry over from earlier steps.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ReferenceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The panel is drawn in dispatchDraw, so the default background would only show around it.
        setBackgroundColor(Color.TRANSPARENT);
        setItemHorizontalTranslationEnabled(false);
        // Software layer so the shadow layer set on the Paint is drawn under the panel path, not
        // just under text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Always intercepting keeps touches away from the child item views, so onTouchEvent alone
     * decides the selection.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) { return true; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the gesture keeps coming here, but only the lift selects,
        // once per tap.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        int visibleCount = 0;
        for (int i = 0; i < getMenu().size(); i++) if (getMenu().getItem(i).isVisible()) visibleCount++;
        // Maps x to an equal slot and clamps it: width 360, 4 visible, x 200 gives 200*4/360 =
        // 2.2, so slot 2; x at the right edge gives 4, clamped to 3. With no visible items the
        // index is -1 and nothing is selected.
        int visibleIndex = Math.min(visibleCount - 1, Math.max(0, (int) (event.getX() * visibleCount / getWidth())));
        int seen = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!item.isVisible()) continue;
            // Counts only visible items, so the slot index skips hidden menu entries just as the
            // drawing does.
            if (seen++ == visibleIndex) {
                setSelectedItemId(item.getItemId());
                break;
            }
        }
        // Fires click listeners and accessibility handling, since the child views never receive
        // the tap.
        performClick();
        invalidate();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Starts each draw step from a plain color with no gradient; stroke width and round caps
     * matter only for the stroked icon outlines.
     */
    private void color(int value, boolean stroke) {
        ink.setShader(null);
        ink.setColor(value);
        ink.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        ink.setStrokeWidth(1.65f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * super is not called, so the stock item views are never drawn and only this custom rendering
     * shows.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        // After this scale all coordinates below are in dp, so width and height are converted to
        // dp too.
        canvas.scale(density, density);
        float width = getWidth() / density, height = getHeight() / density;
        Path shell = new Path();
        // Rounded white shell behind the tabs.
        shell.moveTo(18, 13);
        shell.lineTo(width / 2f - 52, 13);
        shell.lineTo(width - 18, 13);
        shell.quadTo(width - 4, 13, width - 4, 27);
        shell.lineTo(width - 4, height - 14);
        shell.quadTo(width - 4, height - 3, width - 18, height - 3);
        shell.lineTo(18, height - 3);
        shell.quadTo(4, height - 3, 4, height - 14);
        shell.lineTo(4, 27);
        shell.quadTo(4, 13, 18, 13);
        shell.close();
        color(Color.WHITE, false);
        ink.setShadowLayer(3, 0, 1, 0x260C203D);
        canvas.drawPath(shell, ink);
        ink.clearShadowLayer();
        int count = 0;
        for (int i = 0; i < getMenu().size(); i++) if (getMenu().getItem(i).isVisible()) count++;
        int seen = 0;
        for (int i = 0; i < getMenu().size(); i++) {
            MenuItem item = getMenu().getItem(i);
            if (!item.isVisible()) continue;
            // Slot centers: with width 360 and 3 visible items they are 60, 180 and 300.
            float center = width * (seen + .5f) / count; seen++;
            boolean selected = item.getItemId() == getSelectedItemId();
            if (selected) {
                // Rounded highlight behind the selected tab.
                color(0xffe1eeeb, false);
                // Set after color(), which would otherwise clear the gradient.
                ink.setShader(new LinearGradient(center - 26, 18, center + 26, 72, 0xffedf5f3, 0xffdcebe8, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(center - 27, 18, center + 27, 72, 10, 10, ink);
                ink.setShader(null);
            }
            int iconColor = selected ? 0xff09234c : 0xff8998aa;
            canvas.save();
            // Icons are drawn in a box about 26 units wide starting at y 23, so the offset centers
            // them on the slot.
            canvas.translate(center - 13, 23);
            drawIcon(canvas, item.getItemId(), iconColor);
            canvas.restore();
            color(iconColor, false);
            ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            ink.setTextSize(12);
            // Shrink the label so it fits inside its tab slot.
            String text = item.getTitle().toString();
            float available = width / count - 8f;
            // Scales the size linearly: width 360 and 4 items give 82 available; a label measuring
            // 100 at size 12 drops to 12*82/100 = 9.84.
            if (ink.measureText(text) > available) ink.setTextSize(12f * available / ink.measureText(text));
            ink.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, center, 65f, ink);
            BadgeDrawable badge = getBadge(item.getItemId());
            if (badge != null && badge.isVisible()) {
                // Counts above 99 show "99+"; a badge without a number gets an empty label and so
                // the minimum capsule.
                String label = badge.hasNumber() ? (badge.getNumber() > 99 ? "99+" : String.valueOf(badge.getNumber())) : "";
                // The badge capsule grows with its label, measured at 10 points.
                ink.setTextSize(10f);
                // At least 16 wide, so an empty or one-digit label gives a circle-like dot of
                // radius 8.
                float badgeWidth = Math.max(16f, 8f + ink.measureText(label));
                // Sits 15 right of the slot center but is pulled left so its right edge stays 5
                // from the bar's right side.
                float x = Math.min(width - 5f - badgeWidth / 2f, center + 15f);
                color(0xfff04c57, false);
                canvas.drawRoundRect(x - badgeWidth / 2f, 17, x + badgeWidth / 2f, 33, 8, 8, ink);
                color(Color.WHITE, false); ink.setTextSize(10); canvas.drawText(label, x, 29, ink);
            }
        }
        canvas.restore();
    }

    /**
     * Draws a white ring and a gradient disc whose colors switch on active, with two characters on
     * top.
     */
    private void drawCenter(Canvas canvas, float centerX, float centerY, boolean active) {
        color(Color.WHITE, false);
        canvas.drawCircle(centerX, centerY, 29, ink);
        ink.setShader(new LinearGradient(centerX - 25, centerY - 20, centerX + 25, centerY + 20,
                active ? 0xff0095ff : 0xffced9e1, active ? 0xff00c9b8 : 0xff98abbc, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, 25, ink);
        ink.setShader(null);
        color(Color.WHITE, false);
        ink.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTextSize(35);
        canvas.drawText("\u667a", centerX - 2, centerY + 12, ink);
        color(active ? 0xffffe13a : Color.WHITE, false);
        ink.setTextSize(9);
        canvas.drawText("\u7f51", centerX + 16, centerY + 14, ink);
    }

    /**
     * Picks an outline by menu id; any id other than the first three gets the person outline.
     * Filled dots in the chat icon need the fill style set again.
     */
    private void drawIcon(Canvas canvas, int id, int c) {
        color(c, true); Path p = new Path();
        if (id == R.id.i_chat) {
            p.moveTo(22, 19); p.cubicTo(28, 10, 21, 1, 13, 1); p.cubicTo(6, 1, 1, 6, 1, 13);
            p.cubicTo(1, 22, 10, 28, 19, 23); p.lineTo(25, 25); p.close(); canvas.drawPath(p, ink);
            color(c, false); for (int i = 7; i <= 19; i += 6) canvas.drawCircle(i, 13, 1.25f, ink);
        } else if (id == R.id.i_contacts) {
            canvas.drawRoundRect(4, 1, 25, 25, 2, 2, ink); canvas.drawLine(2, 9, 6, 9, ink);
            canvas.drawLine(2, 18, 6, 18, ink); canvas.drawCircle(14.5f, 10, 3f, ink);
            p.moveTo(10, 19); p.cubicTo(10, 14, 19, 14, 19, 19); canvas.drawPath(p, ink);
        } else if (id == R.id.i_find) {
            canvas.drawCircle(13, 13, 12, ink); canvas.drawCircle(13, 13, 4, ink);
            canvas.drawLine(4.5f, 21.5f, 10, 16, ink); canvas.drawLine(16, 10, 21.5f, 4.5f, ink);
        } else {
            canvas.drawCircle(13, 6, 5, ink);
            p.moveTo(3, 25); p.cubicTo(-1, 14, 27, 14, 23, 25); p.close(); canvas.drawPath(p, ink);
        }
    }
}
