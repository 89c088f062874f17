/*
 * Base QMUI fragment that inflates the subclass layout, binds it with ButterKnife and calls
 * initViews each time its view is created. lazyLoad runs only on the first onViewCreated of the
 * instance. It also holds a single loading dialog, replaced on each showLoading and cancelled in
 * onDestroy.
 */
package com.almefen.to.text.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Fragment基类，处理一些通用的Fragment初始化逻辑
 */
public abstract class BaseFragment extends QMUIFragment {

    // 标记是否是第一次加载
    private boolean isFirstLoad = true;
    private QMUITipDialog loadingDialog;
    private QMUITipDialog toastDialog;
    protected Context context;

    /**
     * 获取布局ID的抽象方法，子类需要实现以提供具体的布局文件
     *
     * @return 布局文件的资源ID
     */
    protected abstract int getLayoutId();

    /**
     * 创建并初始化Fragment的根视图
     */
    @Override
    protected View onCreateView() {
        // 获取上下文
        this.context = getContext();
        
        // 解析布局文件
        View view = LayoutInflater.from(getActivity())
                .inflate(getLayoutId(), null);

        // 初始化视图和事件
        ButterKnife.bind(this, view);

        // 调用子类可能重写的视图初始化方法
        initViews();

        // The view was inflated without a parent, so layout attributes on its root element are not
        // applied by the inflater.
        return view;
    }

    /**
     * 父类回调，首次调用时执行懒加载
     */
    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);

        // 执行懒加载逻辑
        if (isFirstLoad) {
            // lazyLoad runs once per fragment instance. A view that is created again still runs
            // initViews but skips lazyLoad.
            lazyLoad();
            // The flag is cleared only after lazyLoad returns, so if lazyLoad throws, it runs
            // again on the next onViewCreated.
            isFirstLoad = false;
        }
    }

    /**
     * 提供初始化视图的可选方法，子类可以重写
     */
    protected void initViews() {
        // 默认空实现
    }

    /**
     * 提供数据懒加载的方法，子类可以重写
     * 仅在首次执行时调用
     */
    protected void lazyLoad() {
        // 默认空实现
    }

    /**
     * 显示加载对话框
     */
    public void showLoading(String text) {
        // A loading dialog still showing is closed first, as only the most recent one is held.
        dismissLoading();
        // The dialog is built on the host activity, so this needs the fragment to be attached.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(text);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    /**
     * 隐藏加载对话框
     */
    public void dismissLoading() {
        // The dialog is only dismissed, and its reference stays until showLoading replaces it or
        // onDestroy cancels it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 释放对话框资源
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 清理资源
        if (toastDialog != null) {
            // Dialogs still held are cancelled with the fragment and their fields cleared.
            toastDialog.cancel();
            toastDialog = null;
        }
        
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

}
