// Stands in for MagicShow's MagicCameraView2 (camera library, not served): a plain preview surface that
// owns the stand-in camera engine.
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.view.SurfaceView;

public class MagicCameraView2 extends SurfaceView {
    private final g.e.a.g.a.a engine = new g.e.a.g.a.a(this);
    private float ratio;

    public MagicCameraView2(Context context) {
        super(context);
    }

    /** Height-to-width ratio of the preview (4/3 for a 4:3 portrait preview); 0 fills the parent. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setTakePhotoListener(g.e.a.f.a.c listener) {
        engine.setTakePhotoListener(listener);
    }

    public g.e.a.g.a.a getCameraEngine2() {
        return engine;
    }

    /** Switches camera. */
    public void m() {
        engine.switchCamera();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = ratio > 0 ? resolveSize((int) (width * ratio), heightSpec) : getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension(width, height);
    }
}
