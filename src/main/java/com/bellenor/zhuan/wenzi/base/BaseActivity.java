/*
 * Base class for screens. onCreate sets the status bar flags, the enter animation, the layout and
 * view binding, then hands over to initViews, and finish plays the matching exit animation.
 * Subclasses supply the layout id and initViews, and may override onPreCreate, isFullScreen and
 * onPermissionReturned. A loading dialog and a short tip dialog are kept in fields, each replaced
 * on every show and cancelled in onDestroy.
 */
package com.bellenor.zhuan.wenzi.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.bellenor.zhuan.wenzi.R;

public abstract class BaseActivity extends QMUIActivity {
    protected Activity activity;
    protected Context context;
    private QMUITipDialog loadingDialog;
    private QMUITipDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LIGHT_STATUS_BAR needs API 23, so older versions keep the default flags. Full-screen
        // screens get dark status bar icons over content laid out under the bar; the others get a
        // stable full-screen layout without light icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFullScreen()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        // Set before onPreCreate and initViews so subclasses can use them there.
        context = this;
        activity = this;
        // Enter animation for this screen, paired with the back animations played in finish.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Runs before setContentView, for work that must come before the layout exists.
        onPreCreate();
        setContentView(getLayoutId());
        // Binding must follow setContentView because it looks up views in the inflated layout;
        // initViews then works with the bound fields.
        ButterKnife.bind(this);
        initViews();
    }

    protected void onPreCreate() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the XXPermissions request code go to onPermissionReturned; all
        // others are handled by the base class alone.
        if (requestCode == XXPermissions.REQUEST_CODE) {
            onPermissionReturned();
        }
    }

    protected void onPermissionReturned() {
        // The default only logs; override it to act when the user comes back.
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    protected abstract void initViews();

    protected abstract int getLayoutId();

    protected boolean isFullScreen() {
        // Defaults to true, so screens get the full-screen flags unless they override this.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tipDialog != null) {
            tipDialog.cancel();
            tipDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    public void showLoading(String msg) {
        // Each call builds and shows a new loading dialog; dismissLoadingDialog closes only the
        // latest one.
        loadingDialog = null;
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(msg);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showSuccessTip(final View view, String str) {
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
        builder.setTipWord(str);
        tipDialog = builder.create();
        tipDialog.show();
        // The tip closes after 1000 ms through a post on the given view; the three tip methods
        // differ only in their icon.
        view.postDelayed(this::dismissTipDialog, 1000);
    }

    public void showErrorTip(final View view, String str) {
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(str);
        tipDialog = builder.create();
        tipDialog.show();
        view.postDelayed(this::dismissTipDialog, 1000);
    }

    public void showInfoTip(final View view, String str) {
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(str);
        tipDialog = builder.create();
        tipDialog.show();
        view.postDelayed(this::dismissTipDialog, 1000);
    }

    /**
     * Stand-in for a banner ad: no ad SDK is named, so the container is left empty.
     */
    public void showBannerAd(FrameLayout container) {
    }

    /**
     * Runs from the delayed post and closes whatever tip the field holds at that moment, so when
     * tips are shown close together, the newest one is the one closed.
     */
    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        // The back animation is set after super.finish so it replaces the default exit.
        super.finish();
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }
}
