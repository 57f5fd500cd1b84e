// Stands in for MagicShow's CameraFocusView (camera library, not served): a square focus mark drawn
// while focusing.
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraFocusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float half = 36 * getResources().getDisplayMetrics().density;
    private boolean focusing;
    private float x, y;

    public CameraFocusView(Context context) {
        this(context, null);
    }

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(half / 18);
    }

    /** Shows the focus mark centred on (x, y). */
    public void beginFocus(float x, float y) {
        this.x = x;
        this.y = y;
        focusing = true;
        invalidate();
    }

    /** Ends the focus and hides the mark. */
    public void endFocus() {
        focusing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusing) canvas.drawRect(x - half, y - half, x + half, y + half, paint);
    }
}
