package me.welvelor.cos.view;

import android.app.Activity;

/**
 * 闪屏接口
 */
public interface SplashView extends IView{

    /**
     * 跳转
     *
     * @param activityClass 目标activity
     */
    void jump(Class<? extends Activity> activityClass);
}
