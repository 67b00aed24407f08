// Stand-in for the QQ sign-in: refuses, unless a test's own call has set the answer (uid and certificate).
package com.qq;

import android.app.Activity;
import android.text.TextUtils;

public class QQLogin {

    public interface Listener {
        void onComplete(String uid, String certificate);

        void onError(String message);
    }

    private static String mUid;
    private static String mCertificate;

    public static void setAnswer(String uid, String certificate) {
        mUid = uid;
        mCertificate = certificate;
    }

    public static void login(Activity activity, String appId, Listener listener) {
        if (TextUtils.isEmpty(appId) || mUid == null || mCertificate == null) {
            listener.onError("sign-in refused");
        } else {
            listener.onComplete(mUid, mCertificate);
        }
    }
}
