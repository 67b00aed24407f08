/*
 * Runs the splash screen's version check and then moves to the main screen. create binds a
 * SplashView and, on an IO thread, compares the stored version code with the installed one. If
 * they differ it deletes the app storage directory, and it then records the current code. On the
 * main thread, both completion and any error call jump with MainActivity, so the splash always
 * moves on unless destroy disposes the subscription first.
 */
package me.welvelor.cos.presenter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import me.welvelor.cos.ui.MainActivity;
import me.welvelor.cos.utils.FileUtil;
import me.welvelor.cos.utils.PackageUtil;
import me.welvelor.cos.utils.PersistenceUtil;
import me.welvelor.cos.view.IView;
import me.welvelor.cos.view.SplashView;

/**
 * Splash界面对应的Presenter
 *
 */

public class SplashPresenter extends BasePresenter {

    private SplashView mSplashView;
    private Disposable mDisposable;

    @Override
    public void create(IView view) {
        if (view instanceof SplashView) {
            mSplashView = (SplashView) view;
        } else {
            throw new RuntimeException();
        }
        checkAppVersion();
    }

    private void checkAppVersion() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Object> emitter) throws Exception {
                int savedVersionTag = PersistenceUtil.getSpInt(mSplashView.getContext(), PersistenceUtil.KEY_APP_VERSION);
                int versionTag = PackageUtil.getVersionCode(mSplashView.getContext());
                // Any difference, higher or lower, triggers the deletion. The current code is
                // written afterwards, so the next start with the same version skips deletion. An
                // exception before the write skips it and goes to onError.
                if (versionTag != savedVersionTag)
                    FileUtil.deleteDir(FileUtil.getAppStorage(mSplashView.getContext()));
                PersistenceUtil.putSpInt(mSplashView.getContext(), PersistenceUtil.KEY_APP_VERSION, versionTag);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Kept so destroy can dispose it; disposing before completion stops the
                        // jump.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // An error is handled the same as completion, so a failed check never
                        // blocks the splash.
                        jumpToMain();
                    }

                    @Override
                    public void onComplete() {
                        jumpToMain();
                    }
                });
    }

    private void jumpToMain() {
        mSplashView.jump(MainActivity.class);
    }

    @Override
    public void destroy() {
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }
}
