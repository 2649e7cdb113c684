/*
 * Draws a disc with a filled wedge over it, both inside one oval fitted during onDraw. Every
 * setter stores its value and invalidates, so the next draw picks it up.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie progress: a background disc with a foreground sector that starts at startAngle and sweeps
 * percent * 3.6 degrees clockwise, so 100 fills the disc. ConnectingDialog drives "percent" from 0
 * to 100 with an ObjectAnimator, which calls setPercent by name.
 */
public class SectorProgressView extends View {
    /**
     * Both paints keep the default colour until setBgColor and setFgColor are called.
     */
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Stored as given, with no clamping.
     */
    private float percent;
    private float startAngle;

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    /**
     * In degrees, clockwise from 3 o'clock as Canvas.drawArc counts them.
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setFgColor(int color) {
        fgPaint.setColor(color);
        invalidate();
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest centred circle that fits inside the padding.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // e.g. a 200 by 120 view with 10 px padding on every side leaves a 180 by 100 area, radius
        // 50, centre (100, 60).
        float radius = Math.min(width, height) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, bgPaint);
        // useCenter true closes the arc through the centre, giving a wedge; 25 percent sweeps 90
        // degrees.
        canvas.drawArc(oval, startAngle, percent * 3.6f, true, fgPaint);
    }
}
