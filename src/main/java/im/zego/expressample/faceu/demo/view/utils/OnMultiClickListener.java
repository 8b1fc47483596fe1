/*
 * Filters repeated clicks: a click goes to onMultiClick unless it comes from the same view id as
 * the previous click within 500 ms. Only the last id is tracked, so clicks that alternate between
 * two views always pass.
 */
package im.zego.expressample.faceu.demo.view.utils;

import android.view.View;

/**
 * 过滤多次点击的工具类
 */
public abstract class OnMultiClickListener implements View.OnClickListener {

    /**
     * 最小间隔时间，500ms内
     */
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private long mLastClickTime;
    /**
     * A view with no id also reports -1, but its first click still passes because mLastClickTime
     * starts at 0.
     */
    private int mViewId = -1;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        int id = v.getId();

        // 两次点击button之间的间隔时间
        if (mViewId == id) {
            // For clicks at 1000 and 1300 ms, the second is dropped and the time stays 1000, so a
            // click at 1500 passes.
            if ((currentTime - mLastClickTime) >= MIN_CLICK_DELAY_TIME) {
                mLastClickTime = currentTime;
                onMultiClick(v);
            }
        } else {
            mViewId = id;
            // 记录点击时间，更新 view id
            mLastClickTime = currentTime;
            onMultiClick(v);
        }
    }

    /**
     * 同一 view 两次点击间隔不少于 500ms，或点击了另一个 view 时调用
     * @param v click view
     */
    protected abstract void onMultiClick(View v);
}
