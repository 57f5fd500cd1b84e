// Stands in for MagicShow's camera engine (camera library, not served), under its obfuscated name: a
// device stand-in whose photo is the image file named by the system property camera.image, else a
// plain frame of the view's size.
package g.e.a.g.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class a {
    /** Called once a focus has finished. */
    public interface f_2 {
        void a();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final View view;
    private g.e.a.f.a.c listener;
    private boolean front;
    private boolean flash;

    public a(View view) {
        this.view = view;
    }

    public void setTakePhotoListener(g.e.a.f.a.c listener) {
        this.listener = listener;
    }

    /** Switches between the back and the front camera; the flash goes off. */
    public void switchCamera() {
        front = !front;
        flash = false;
    }

    /** Asks for the flash on or off and returns its new state; a front camera has none. */
    public boolean s(boolean flashOn) {
        flash = flashOn && !front;
        return flash;
    }

    public void t() {
        String file = System.getProperty("camera.image");
        Bitmap photo = file == null ? null : BitmapFactory.decodeFile(file);
        if (photo == null) {
            photo = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.WHITE);
        }
        final Bitmap result = photo;
        final g.e.a.f.a.c l = listener;
        if (l != null) main.post(() -> l.a(result));
    }

    /** Focuses at (x, y), then calls back on the main thread. */
    public void g(float x, float y, f_2 callback) {
        if (callback != null) main.post(callback::a);
    }
}
