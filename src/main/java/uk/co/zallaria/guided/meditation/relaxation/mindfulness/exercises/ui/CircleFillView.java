/*
 * Custom view that draws up to three layers centred in its bounds: an outline circle, a pie wedge
 * covering value percent clockwise from twelve o'clock, and an arc spanning sweep degrees from
 * startAngle. onSizeChanged fixes the centre, radius and bounding oval, and onDraw reads the
 * public flags and fields. The setters only store values, so a caller must invalidate the view to
 * see a change.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

/**
 * A circle outline, a wedge filled to a percentage from the top, and a moving arc. Subclasses
 * choose what to draw in onDrawRequest, asked before a draw once stateChanged is set.
 */
public class CircleFillView extends View {

    public boolean drawArc = false;
    public boolean drawCircle = true;
    public boolean drawWedge = true;
    /**
     * Starts true, so the first draw calls onDrawRequest.
     */
    public boolean stateChanged = true;
    public PointF center = new PointF();
    public float radius;
    public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF oval = new RectF();
    int value = 0;
    float startAngle = 0;
    float sweep = 0;

    public CircleFillView(Context context) {
        this(context, null);
    }

    public CircleFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(getResources().getColor(R.color.block));
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.mandalaStroke));
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(getResources().getColor(R.color.block));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int percent) {
        value = percent;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setSweep(float sweep) {
        this.sweep = sweep;
    }

    public void onDrawRequest() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center.set(w / 2f, h / 2f);
        // The stroke width is subtracted so that the outline fits. A 200 by 300 view with a 4px
        // stroke gives radius 96 around (100, 150).
        radius = Math.min(w, h) / 2f - strokePaint.getStrokeWidth();
        oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stateChanged) {
            // The flag is cleared before the callback, so onDrawRequest can set it again to be
            // asked on the next draw.
            stateChanged = false;
            onDrawRequest();
        }
        if (drawCircle)
            canvas.drawCircle(center.x, center.y, radius, strokePaint);
        if (drawWedge)
            canvas.drawArc(oval, -90, 360f * getValue() / 100f, true, fillPaint);
        if (drawArc)
            canvas.drawArc(oval, startAngle, sweep, false, strokePaint);
    }
}
