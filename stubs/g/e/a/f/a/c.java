// Stands in for MagicShow's take-photo listener (camera library, not served), under its obfuscated name.
package g.e.a.f.a;

import android.graphics.Bitmap;

public interface c {
    /** The photo just taken; called on the main thread. */
    void a(Bitmap bitmap);
}
