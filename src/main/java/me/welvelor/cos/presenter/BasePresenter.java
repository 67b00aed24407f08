/*
 * Sets the lifecycle every presenter implements: create binds a view, and destroy releases it.
 */
package me.welvelor.cos.presenter;

import me.welvelor.cos.view.IView;

/**
 * Presenter基类
 *
 */
public abstract class BasePresenter {
    public abstract void create(IView view);
    public abstract void destroy();

}
