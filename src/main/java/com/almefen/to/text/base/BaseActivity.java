/*
 * Base activity that subclasses extend by supplying a layout id and initData. onCreate fixes the
 * order of steps: status bar flags, the context fields, the enter animation, the preSetContentView
 * hook, then the layout, ButterKnife binding and initData, so views are bound before initData
 * runs. It also holds one loading dialog and the latest short-lived tip dialog, and cancels both
 * in onDestroy.
 */
package com.almefen.to.text.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.almefen.to.text.R;

/**
 * Activity 基类，统一处理状态栏样式、页面切换动画、布局加载和提示对话框
 */
public abstract class BaseActivity extends QMUIActivity {
    /**
     * This and context are both set to this activity in onCreate, before any hook or initData
     * runs.
     */
    protected Activity activity;
    protected Context context;
    /**
     * Holds only the latest loading dialog, since showLoading replaces it.
     */
    private QMUITipDialog loadingDialog;
    /**
     * Holds the latest tip from either delayed toast method so that onDestroy can cancel it.
     */
    private QMUITipDialog toastDialog;

    /**
     * Runs after the window flags and the enter animation and before setContentView, so a subclass
     * can adjust the window before its layout loads.
     */
    protected void preSetContentView() {
        // 可以在这里进行内容视图设置前的初始化工作
    }

    /**
     * Subclasses override this: true requests dark status bar icons, and false requests a stable
     * layout without that flag.
     */
    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * 基类初始化方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置状态栏外观
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isLightStatusBar()){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }

        // 初始化上下文和Activity引用
        this.context = this;
        this.activity = this;

        // 设置页面切换动画
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        
        // 执行子类特定的预设置
        preSetContentView();

        // 设置布局并初始化视图
        setContentView(getLayoutId());
        // Binding must follow setContentView so the annotated views exist, and it comes before
        // initData so those views can be used there.
        ButterKnife.bind(this);
        initData();
    }

    /**
     * 初始化数据的抽象方法
     */
    protected abstract void initData();

    /**
     * 获取布局资源ID的抽象方法
     */
    protected abstract int getLayoutId();

    /**
     * 显示延迟消失的信息提示
     */
    public void showDelayedInfoToast(View view, String text) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(text);
        toastDialog = builder.create();
        toastDialog.show();
        // After 1000 ms dismissToast closes this toast, even when a newer one is showing by then.
        QMUITipDialog toast = toastDialog;
        view.postDelayed(() -> dismissToast(toast), 1000);
    }

    /**
     * 显示加载对话框
     */
    public void showLoading(String text) {
        // A loading dialog still showing is closed first, as only the most recent one is held.
        dismissLoading();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(text);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    /**
     * 显示延迟消失的错误提示
     */
    public void showDelayedErrorToast(View view, String text) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(text);
        toastDialog = builder.create();
        toastDialog.show();
        QMUITipDialog toast = toastDialog;
        view.postDelayed(() -> dismissToast(toast), 1000);
    }

    /**
     * 隐藏提示对话框
     */
    private void dismissToast(QMUITipDialog toast) {
        // The captured dialog is dismissed only while it is still showing, which leaves alone one
        // already closed or cancelled in onDestroy.
        if (toast != null && toast.isShowing()) {
            toast.dismiss();
        }
    }

    /**
     * 隐藏加载对话框
     */
    public void dismissLoading() {
        // The dialog is only dismissed, and its reference is kept until showLoading replaces it or
        // onDestroy clears it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 重写finish方法，提供默认的退出动画
     */
    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish so that it replaces the default transition
        // for this close.
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 清理对话框
        if (toastDialog != null) {
            toastDialog.cancel();
            toastDialog = null;
        }
        
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }
}
