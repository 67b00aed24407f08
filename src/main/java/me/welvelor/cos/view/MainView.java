package me.welvelor.cos.view;

import me.welvelor.cos.entity.UpdateBean;

/**
 * Callbacks through which the main screen's presenter drives web loading and the download and
 * update dialogs.
 */
public interface MainView extends IView {

    /**
     * web页面加载
     *
     * @param url 加载的url
     */
    void loadWeb(String url);

    /**
     * 提示用户有新版本
     *
     * @param updateBean 版本信息
     */
    void showDownloadDialog(UpdateBean updateBean);

    /**
     * 下载提示
     *
     * @param updateBean 版本信息
     */
    void showDownloadHintDialog(UpdateBean updateBean);

    /**
     * 下载成功
     *
     * @param updateBean 版本信息
     */
    void downloadSuccess(UpdateBean updateBean);

    /**
     * 下载失败
     */
    void downloadFail();

    /**
     * 更新下载总进度
     *
     * @param totalProgress 总进度
     */
    void updateDownloadTotalProgress(long totalProgress);

    /**
     * 更新下载进度
     */
    void updateDownloadProgress(String percent, long progress);

    /**
     * 更新成功
     */
    void updateSuccess(String url);

    /**
     * 更新失败
     */
    void updateFail(String url);

    /**
     * 关闭web
     */
    void closeWeb();

    /**
     * 释放资源
     */
    void destroy();
}
