/*
 * Binds a VideoView and holds it. It starts no work, so destroy has nothing to release.
 */
package me.welvelor.cos.presenter;

import me.welvelor.cos.view.IView;
import me.welvelor.cos.view.VideoView;

/**
 * 视频界面的presenter
 *
 */

public class VideoPresenter extends BasePresenter {

    private VideoView mVideoView;

    @Override
    public void create(IView view) {
        // Any other view type throws a RuntimeException.
        if (view instanceof VideoView) {
            mVideoView = (VideoView) view;
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public void destroy() {

    }

}
