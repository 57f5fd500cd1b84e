// Stands in for MagicShow's take-photo listener (camera library, not served).
package com.zero.magicshow.common.iface;

import android.graphics.Bitmap;

public interface TakePhotoListener {
    /** The photo just taken; called on the main thread. */
    void onTakePhoto(Bitmap bitmap);
}
