/*
 * Base view contract that exposes the Context of the implementing screen.
 */
package me.welvelor.cos.view;

import android.content.Context;

public interface IView {

    /**
     * 获取context
     *
     * @return 传入的context
     */
    Context getContext();
}
