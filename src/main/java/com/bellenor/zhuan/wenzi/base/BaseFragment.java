package com.bellenor.zhuan.wenzi.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.c;
import com.qmuiteam.qmui.widget.dialog.j_2;

/**
 * Base page that inflates and binds its layout, then runs lazyLoad once when the view is first set
 * up.
 */
public abstract class BaseFragment extends c {
    //是否第一次加载
    private boolean firstLoad = true;
    protected Context context;
    private j_2 loadingDialog;
    private j_2 tipDialog;

    @Override
    protected View O() {
        context = getContext();
        // Inflated with no parent, so the root layout params in the XML are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null);
        ButterKnife.b(this, view);
        // Runs after binding, so the bound views are ready here.
        onViewCreated();
        return view;
    }

    @Override
    protected void Z(View rootView) {
        super.Z(rootView);
        // The flag lives on the instance, so a rebuilt view does not run lazyLoad again.
        if (firstLoad) {
            lazyLoad();
            firstLoad = false;
        }
    }

    protected abstract int getLayoutId();

    protected void onViewCreated() {
    }

    protected void lazyLoad() {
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
        // Each call builds a new dialog; any earlier one is not dismissed here.
        loadingDialog = null;
        final j_2.a builder = new j_2.a(getActivity());
        builder.f(1);
        builder.g(msg);
        loadingDialog = builder.a();
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showTipDialog(final View view, String str) {
        final j_2.a builder = new j_2.a(getActivity());
        // Always shown as style 3, which matches the error tip in the base screen, and closed
        // after one second through the view.
        builder.f(3);
        builder.g(str);
        tipDialog = builder.a();
        tipDialog.show();
        view.postDelayed(this::dismissTipDialog, 1000);
    }

    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }
}
