/*
 * Extends IView with calls to initialise, start, pause and exit playback.
 */
package me.welvelor.cos.view;

public interface VideoView extends IView {

    void init();

    void start();

    void pause();

    void exit();
}
