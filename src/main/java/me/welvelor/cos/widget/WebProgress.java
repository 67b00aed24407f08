/*
 * Centred, cancelable dialog that shows a circular progress bar drawn in the primary colour at
 * both ends. A back press cancels it and calls the listener set through setCancelCallback, but a
 * touch outside does not. Progress updates are applied only while the dialog is showing.
 */
package me.welvelor.cos.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;

import com.dinuscxj.progressbar.CircleProgressBar;

import me.welvelor.cos.R;

public class WebProgress extends Dialog {

    private CircleProgressBar progress;

    public WebProgress(Context context) {
        // Uses the Custom_Progress style unless a theme is given.
        this(context, R.style.Custom_Progress);
    }

    public WebProgress(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context) {
        setTitle("");
        setContentView(R.layout.layout_web_dialog);
        this.progress = findViewById(R.id.web_progress);
        this.progress.setProgressStartColor(ContextCompat.getColor(context, R.color.colorPrimary));
        this.progress.setProgressEndColor(ContextCompat.getColor(context, R.color.colorPrimary));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        if (this.getWindow() != null) {
            this.getWindow().getAttributes().gravity = Gravity.CENTER;
        }
    }

    public void setCancelCallback(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public void setProgress(int progress) {
        // Updates made while the dialog is hidden are dropped, not stored, so the bar shows its
        // last value when shown again.
        if (isShowing())
            this.progress.setProgress(progress);
    }
}
