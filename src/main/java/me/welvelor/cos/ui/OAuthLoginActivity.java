/*
 * Shows no layout. onCreate starts QQ sign-in with the app id from Moauth, and the listener ends
 * the activity either with the result or, on error, after a toast and without setting a result.
 */
package me.welvelor.cos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.qq.QQLogin;

import me.welvelor.cos.R;
import me.welvelor.cos.instance.Moauth;
import me.welvelor.support.utils.LogUtil;

/**
 * Signs in with QQ and answers RESULT_OK with oAuthType, certificate and uid.
 */
public class OAuthLoginActivity extends AppCompatActivity {
    private static final String TAG = OAuthLoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested type is returned unchanged in the result, so the caller gets back what it
        // asked for.
        final String type = getIntent().getStringExtra("oAuthType");
        QQLogin.login(this, Moauth.getQQAppId(), new QQLogin.Listener() {
            @Override
            public void onComplete(String uid, String certificate) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("oAuthType", type)
                        .putExtra("certificate", certificate)
                        .putExtra("uid", uid));
                finish();
            }

            @Override
            public void onError(String message) {
                LogUtil.e(TAG, "Sign-in fail: " + message);
                // Nothing is set on this path, so the caller sees RESULT_CANCELED.
                Toast.makeText(OAuthLoginActivity.this, R.string.oauth_fail, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
