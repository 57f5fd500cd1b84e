/*
 * Base class for pages. onCreateView inflates the layout from getLayoutId, binds the views and
 * calls initViews, and onViewCreated then runs onLazyLoad the first time only. Subclasses give the
 * layout id and override initViews and onLazyLoad, and triggerLazyLoad reruns the load on demand.
 * Loading and tip dialogs are held in fields and cancelled in onDestroy.
 */
package com.bellenor.zhuan.wenzi.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Base page that inflates and binds its layout, then runs onLazyLoad once when the view is first set
 * up.
 */
public abstract class BaseFragment extends QMUIFragment {
    //是否第一次加载
    private boolean firstLoad = true;
    protected Context context;
    private QMUITipDialog loadingDialog;
    private QMUITipDialog tipDialog;

    @Override
    protected View onCreateView() {
        context = getContext();
        // The layout is inflated without a parent, so the root's layout params from the XML are
        // not applied here.
        View view = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null);
        // Binding must come after inflation so the fields point at this view, and before
        // initViews, which uses them.
        ButterKnife.bind(this, view);
        initViews();
        return view;
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        // The flag lives on the instance, so a rebuilt view does not run onLazyLoad again.
        if (firstLoad) {
            onLazyLoad();
            firstLoad = false;
        }
    }

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void onLazyLoad() {
    }

    protected void triggerLazyLoad() {
        // Calls onLazyLoad directly and ignores firstLoad, so a page can reload its data at any
        // time.
        onLazyLoad();
    }

    @Override
    public void onDestroy() {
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

    public void showLoadingDialog(String msg) {
        // Replaces the field with a new dialog on each call; only the latest one is closed by
        // dismissLoadingDialog.
        loadingDialog = null;
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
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

    /**
     * Shows a fail-icon tip and closes it 1000 ms later through a post on the given view.
     */
    public void showTipDialog(final View view, String str) {
        final QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(str);
        tipDialog = builder.create();
        tipDialog.show();
        view.postDelayed(this::dismissTipDialog, 1000);
    }

    private void dismissTipDialog() {
        // Checks isShowing so a tip that is already closed or cancelled is not dismissed again.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }
}
