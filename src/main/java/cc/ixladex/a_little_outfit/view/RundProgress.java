/*
 * Custom view that draws a progress ring, sized to fit its bounds and scaled by screen density.
 * The two setters store values under the view's lock, and onDraw copies both under the same lock,
 * so one frame never mixes an old and a new value. Setting a value does not redraw by itself; the
 * caller must request it.
 */
package cc.ixladex.a_little_outfit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress: a grey ring, a coloured arc for progress / max and the seconds in the centre.
 * The setters may be called from a worker thread; the view redraws after postInvalidate().
 */
public class RundProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * In pixels: 6 dp times the density, e.g. 18 px at density 3; also subtracted from the radius
     * so the stroke fits inside the view.
     */
    private final float ringWidth;

    private volatile int progress;
    private volatile int progressMax = 100;

    public RundProgress(Context context) {
        this(context, null);
    }

    public RundProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RundProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        ringWidth = 6 * density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#539DF4"));

        textPaint.setColor(Color.parseColor("#539DF4"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /**
     * Sets the current value (seconds recorded so far).
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Sets the value at which the ring is full.
     */
    public synchronized void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int current;
        int max;
        // Takes a matching pair, so a setter on another thread cannot change one value between the
        // two reads.
        synchronized (this) {
            current = progress;
            max = progressMax;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side minus the ring width; e.g. a 200 x 300 px view at density 2 gives
        // 100 - 12 = 88 px.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth;
        // A view too small for the ring draws nothing, not even the text.
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        float sweep = 0;
        // A max of zero or less leaves the arc empty instead of dividing by zero.
        if (max > 0) {
            // Values above max are clamped to a full circle; e.g. 15 of 60 gives a 90 degree arc.
            sweep = 360f * Math.min(current, max) / max;
        }
        // -90 degrees is twelve o'clock, so the arc grows clockwise from the top.
        canvas.drawArc(oval, -90, sweep, false, arcPaint);

        // The text shows the unclamped value, so it can exceed max.
        String text = current + "s";
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are centred vertically on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }
}
