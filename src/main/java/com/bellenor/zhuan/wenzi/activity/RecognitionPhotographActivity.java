/*
 * Drives a camera screen with flash, camera-switch, shutter, close and album buttons, then asks
 * for camera and storage permissions and, once they are granted, builds a MagicCameraView2 preview
 * inside the camera container. A shutter tap asks the camera engine for a photo. The listener set
 * on the new view saves the bitmap off the UI thread and opens DistinguishActivity with the saved
 * path, and a successful album pick opens the same screen. The cameraView field stays null until
 * the posted setup task runs, so each handler checks it first. All views are looked up through
 * findViewCached.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.ViewIds;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.util.AudioSaver;
import com.bellenor.zhuan.wenzi.util.MediaPickContract;
import com.bellenor.zhuan.wenzi.util.MediaPickResult;
import com.bellenor.zhuan.wenzi.util.PermissionHelper;
import com.zero.magicshow.common.iface.TakePhotoListener;
import com.zero.magicshow.core.camera.CameraEngine2;
import com.zero.magicshow.core.widget.CameraFocusView;
import com.zero.magicshow.core.widget.MagicCameraView2;

import java.util.HashMap;

public final class RecognitionPhotographActivity extends BaseActivity {
    /**
     * Maps view ids to the views found for them; findViewCached creates it on its first lookup.
     */
    private HashMap viewCache;
    /**
     * Set only inside the task that setupCameraPreview posts, and replaced with a new view each
     * time that task runs.
     */
    private MagicCameraView2 cameraView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recognition_photograph;
    }

    @Override
    protected void initViews() {
        ((QMUIAlphaImageButton) findViewCached(ViewIds.qib_flash)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                ImageButton imagebutton = (QMUIAlphaImageButton) findViewCached(ViewIds.qib_flash);
                boolean selected = false;

                // The button's selected state comes from what setFlash returns, not from the value
                // asked for. So if the engine returns false, or there is no camera view or engine
                // yet, the button ends up unselected with the flash-off icon.
                if (cameraView != null) {
                    CameraEngine2 cameraengine = cameraView.getCameraEngine2();
                    if (cameraengine != null) {
                        selected = cameraengine.setFlash(!imagebutton.isSelected());
                    }
                }
                imagebutton.setSelected(selected);

                if (imagebutton.isSelected()) {
                    imagebutton.setImageResource(R.mipmap.ic_photograph_flash);
                } else {
                    imagebutton.setImageResource(R.mipmap.ic_photograph_flash_f);
                }
            }
        });
        ((QMUIAlphaImageButton) findViewCached(ViewIds.qib_switch)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Flash is turned off before the camera view handles the switch
                ImageButton imagebutton = (QMUIAlphaImageButton) findViewCached(ViewIds.qib_flash);
                imagebutton.setSelected(false);
                imagebutton.setImageResource(R.mipmap.ic_photograph_flash_f);
                if (cameraView != null) {
                    cameraView.switchCamera();
                }
            }
        });
        ((QMUIAlphaImageButton) findViewCached(ViewIds.qib_photograph)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                ImageButton imagebutton = (QMUIAlphaImageButton) findViewCached(ViewIds.qib_photograph);
                // The shutter button stays unclickable until the saved photo is handed on; it is
                // re-enabled in the UI-thread step after saving, so a capture that never calls
                // back leaves it disabled. With no camera yet no capture starts, so it is
                // re-enabled at once.
                imagebutton.setClickable(false);
                if (cameraView != null) {
                    CameraEngine2 cameraengine = cameraView.getCameraEngine2();
                    if (cameraengine != null) {
                        cameraengine.takePhoto();
                        return;
                    }
                }
                imagebutton.setClickable(true);
            }
        });
        ((QMUIAlphaTextView) findViewCached(ViewIds.qtv_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                finish();
            }
        });
        // AndroidX requires launchers to be registered before the activity is started, so this one
        // is made once here and handed to the album button. On success only the first picked
        // item's path is sent, under the same PicturePath extra that the camera flow uses.
        ActivityResultLauncher pickMedia = registerForActivityResult(new MediaPickContract(), (MediaPickResult result) -> {
            if (result.isSuccess()) {
                Intent intent = new Intent(activity, DistinguishActivity.class);
                intent.putExtra("PicturePath", result.getList().get(0).getPath());
                startActivity(intent);
            }
        });
        ((QMUIAlphaTextView) findViewCached(ViewIds.qtv_album)).setOnClickListener(new PhotoLaunchClickListener(pickMedia));
        // Makes the recycler view's scrolling settle with an item snapped into place instead of
        // stopping between items.
        new LinearSnapHelper().attachToRecyclerView((RecyclerView) findViewCached(ViewIds.recycler_view));
        showBannerAd((FrameLayout) findViewCached(ViewIds.fl_container));

        // The preview is built only when this callback reports a grant. Nothing here handles a
        // denial, so the screen then has no camera view and the camera-dependent handlers do
        // nothing.
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                setupCameraPreview();
            }
        }, "android.permission.CAMERA"
                , "android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    @Override
    protected void onPermissionReturned() {
        super.onPermissionReturned();

        // Both permissions are checked again when control comes back from the permission flow, so
        // a grant made there also starts the preview. As a result setupCameraPreview can run more
        // than once, which is why its posted task clears the container before adding a view.
        if (com.hjq.permissions.XXPermissions.isGranted(this, "android.permission.CAMERA"
                , "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            setupCameraPreview();
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private final void setupCameraPreview() {
        ((FrameLayout) findViewCached(ViewIds.fl_camera)).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionevent) {
                // Only ACTION_DOWN starts a focus. The indicator begins at the touch point and is
                // ended when the engine calls onFocusFinished. Returning false leaves the event
                // unconsumed.
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (cameraView != null) {
                        ((CameraFocusView) findViewCached(ViewIds.camera_focus_view)).beginFocus(motionevent.getX(), motionevent.getY());
                        if (cameraView != null) {
                            CameraEngine2 cameraengine = cameraView.getCameraEngine2();
                            if (cameraengine != null) {
                                cameraengine.focus(motionevent.getX(), motionevent.getY(), new CameraEngine2.FocusCallback() {
                                    @Override
                                    public final void onFocusFinished() {
                                        ((CameraFocusView) findViewCached(ViewIds.camera_focus_view)).endFocus();
                                    }
                                });
                            }
                        }
                    }
                }
                return false;
            }
        });

        ((FrameLayout) findViewCached(ViewIds.fl_camera)).post(new Runnable() {

            // This task runs later on the UI thread through post. It removes the container's
            // children first, so a repeated setup replaces the old preview instead of stacking a
            // second one.
            @Override
            public final void run() {
                ((FrameLayout) findViewCached(ViewIds.fl_camera)).removeAllViews();
                cameraView = new MagicCameraView2(context);
                if (cameraView != null) {
                    cameraView.setZOrderOnTop(false);
                }
                if (cameraView != null) {
                    // 1.3333334F is the nearest float to 4/3.
                    cameraView.setRatio(1.3333334F);
                }
                if (cameraView != null) {
                    // Called with each captured bitmap. The flash button is reset to off here, the
                    // same way the switch handler resets it.
                    cameraView.setTakePhotoListener(new TakePhotoListener() {

                        @Override
                        public final void onTakePhoto(final Bitmap bitmap) {
                            ImageButton imagebutton = (QMUIAlphaImageButton) findViewCached(ViewIds.qib_flash);
                            imagebutton.setSelected(false);
                            imagebutton.setImageResource(R.mipmap.ic_photograph_flash_f);
                            // Save the photo on a background thread, then open the recognition screen
                            new Thread(new Runnable() {

                                @Override
                                public final void run() {
                                    // saveBitmap runs on this worker thread. The button and
                                    // activity work that follows is sent back through
                                    // runOnUiThread, because views may only be touched on the UI
                                    // thread.
                                    final String path = AudioSaver.saveBitmap(context, bitmap);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public final void run() {
                                            ImageButton imagebutton = (QMUIAlphaImageButton) findViewCached(ViewIds.qib_photograph);
                                            // This ends the shutter lock set in the shutter
                                            // handler, and it happens before the next screen is
                                            // started.
                                            imagebutton.setClickable(true);
                                            Intent intent = new Intent(activity, DistinguishActivity.class);
                                            intent.putExtra("PicturePath", path);
                                            startActivity(intent);
                                            return;
                                        }
                                    });
                                }
                            }).start();
                            return;
                        }

                    });
                }

                ((FrameLayout) findViewCached(ViewIds.fl_camera)).addView(cameraView);
                return;
            }

        });
        return;
    }

    /**
     * Returns the cached view for the id, or calls findViewById on a miss and stores the result. A
     * null result is stored too but reads back as a miss, so an id that finds nothing is looked up
     * again each time. For example, the first call for qib_flash goes to findViewById, and later
     * calls return the cached button.
     */
    public View findViewCached(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view;
        view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }
}
