package com.bellenor.zhuan.wenzi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Draws the most recent audio samples as vertical lines around the centre line, newest on the
 * right, one line every few pixels across the width.
 */
public class WaveView extends View {
    /** Kept before the first layout, when the width is not known yet. */
    private static final int DEFAULT_CAPACITY = 500;

    private final ArrayDeque<Short> samples = new ArrayDeque<>();
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels between neighbouring lines: 3 dp, so 3 px at density 1.
     */
    private final float spacing;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        spacing = 3 * density;
        wavePaint.setColor(Color.parseColor("#4A90E2"));
        wavePaint.setStrokeWidth(density);
        centrePaint.setColor(Color.parseColor("#CCCCCC"));
        centrePaint.setStrokeWidth(density);
    }

    /** Adds one sample; the oldest ones drop off once the width is filled. */
    public void addData(short sample) {
        // addData may run off the main thread while onDraw reads, so every access to the deque
        // holds its lock.
        synchronized (samples) {
            samples.addLast(sample);
            // Capacity follows the current width. 300 px at spacing 3 keeps 101 samples, one per
            // line from x = 300 down to 0.
            int capacity = capacity();
            while (samples.size() > capacity) {
                samples.removeFirst();
            }
        }
        // invalidate is for the main thread only; other threads use postInvalidate.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    private int capacity() {
        int width = getWidth();
        return width > 0 ? (int) (width / spacing) + 1 : DEFAULT_CAPACITY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float centreY = getHeight() / 2f;
        canvas.drawLine(0, centreY, width, centreY, centrePaint);

        Short[] data;
        // Copied under the lock, so drawing itself does not hold it.
        synchronized (samples) {
            data = samples.toArray(new Short[0]);
        }
        float x = width;
        // The newest sample sits at the right edge and the loop steps left. Samples that would
        // fall left of 0 are not drawn.
        for (int i = data.length - 1; i >= 0 && x >= 0; i--, x -= spacing) {
            // Only the magnitude is drawn: -32768 reaches the full half-height and 16384 reaches
            // half of it.
            float half = Math.abs(data[i] / 32768f) * centreY;
            canvas.drawLine(x, centreY - half, x, centreY + half, wavePaint);
        }
    }
}
