// Stands in for MagicShow's MagicCameraView2 (camera library, not served): a plain preview surface that
// owns the stand-in camera engine.
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.view.SurfaceView;

import com.zero.magicshow.common.iface.TakePhotoListener;
import com.zero.magicshow.core.camera.CameraEngine2;

public class MagicCameraView2 extends SurfaceView {
    private final CameraEngine2 engine = new CameraEngine2(this);
    private float ratio;

    public MagicCameraView2(Context context) {
        super(context);
    }

    /** Height-to-width ratio of the preview (4/3 for a 4:3 portrait preview); 0 fills the parent. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setTakePhotoListener(TakePhotoListener listener) {
        engine.setTakePhotoListener(listener);
    }

    public CameraEngine2 getCameraEngine2() {
        return engine;
    }

    /** Switches camera. */
    public void switchCamera() {
        engine.switchCamera();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = ratio > 0 ? resolveSize((int) (width * ratio), heightSpec) : getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension(width, height);
    }
}
