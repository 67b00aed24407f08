/*
 * Acts as both the view and the host of a VideoPresenter. onCreate creates the presenter, init
 * wires the title bar and loads the url extra into the platform VideoView, and start begins
 * playback. onPause pauses playback and onDestroy releases the presenter.
 */
package me.welvelor.cos.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;

import me.welvelor.cos.R;
import me.welvelor.cos.presenter.VideoPresenter;
import me.welvelor.cos.view.VideoView;
import me.welvelor.cos.widget.TitleBar;

/**
 * Plays the video at the "url" extra.
 */
public class VideoActivity extends AppCompatActivity implements VideoView {

    private VideoPresenter mPresenter;
    /**
     * Fully qualified because the simple name VideoView already refers to the view interface this
     * activity implements.
     */
    private android.widget.VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mPresenter = new VideoPresenter();
        mPresenter.create(this);
        init();
        start();
    }

    @Override
    public void init() {
        ((TitleBar) findViewById(R.id.title_bar)).setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                exit();
            }
        });
        mVideoView = findViewById(R.id.vv_video);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    }

    @Override
    public void start() {
        mVideoView.start();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused on each onPause; start runs only from onCreate, so returning to the
        // activity does not resume it here.
        pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.destroy();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
