// Stands in for MagicShow's camera engine (camera library, not served): a device stand-in whose photo
// is the image file named by the system property camera.image, else a plain frame of the view's size.
package com.zero.magicshow.core.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zero.magicshow.common.iface.TakePhotoListener;

public class CameraEngine2 {
    /** Called once a focus has finished. */
    public interface FocusCallback {
        void onFocusFinished();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final View view;
    private TakePhotoListener listener;
    private boolean front;
    private boolean flash;

    public CameraEngine2(View view) {
        this.view = view;
    }

    public void setTakePhotoListener(TakePhotoListener listener) {
        this.listener = listener;
    }

    /** Switches between the back and the front camera; the flash goes off. */
    public void switchCamera() {
        front = !front;
        flash = false;
    }

    /** Asks for the flash on or off and returns its new state; a front camera has none. */
    public boolean setFlash(boolean flashOn) {
        flash = flashOn && !front;
        return flash;
    }

    public void takePhoto() {
        String file = System.getProperty("camera.image");
        Bitmap photo = file == null ? null : BitmapFactory.decodeFile(file);
        if (photo == null) {
            photo = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.WHITE);
        }
        final Bitmap result = photo;
        final TakePhotoListener l = listener;
        if (l != null) main.post(() -> l.onTakePhoto(result));
    }

    /** Focuses at (x, y), then calls back on the main thread. */
    public void focus(float x, float y, FocusCallback callback) {
        if (callback != null) main.post(callback::onFocusFinished);
    }
}
