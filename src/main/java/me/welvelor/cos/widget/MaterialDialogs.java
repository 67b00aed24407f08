/*
 * Builds the MaterialDialog builders for the download and update flows. Each builder is returned
 * unbuilt, so callers attach callbacks and then build or show it.
 */
package me.welvelor.cos.widget;

import android.content.Context;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import me.welvelor.cos.R;

public class MaterialDialogs {

    /**
     * The title is a string resource followed by appName. progress(false, max, false) makes a
     * determinate bar whose maximum is downloadTotalNumber, without min/max labels.
     * cancelable(false) keeps back presses from dismissing it while the download runs.
     */
    public static MaterialDialog.Builder getDownloadProgressDialog(Context context, int downloadTotalNumber, String appName) {
        return new MaterialDialog.Builder(context)
                .title(context.getString(R.string.text_dialog_download_title) + appName)
                .cancelable(false)
                .contentGravity(GravityEnum.CENTER)
                .progress(false, downloadTotalNumber, false);
    }

    /**
     * Only the button texts are set here. Reacting to the download or cancel choice is left to the
     * caller's onPositive and onNegative callbacks.
     */
    public static MaterialDialog.Builder getDownloadHintDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.text_dialog_download_hint_title)
                .content(R.string.text_dialog_download_hint_content)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.action_dialog_download_download)
                .negativeText(R.string.action_dialog_download_cancel);
    }

    public static MaterialDialog.Builder getDownloadFailDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.text_dialog_download_fail_title)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.action_dialog_download_fail_confirm);
    }

    /**
     * progress(true, 0) makes the bar indeterminate, and progressIndeterminateStyle(false) draws
     * it as a circle rather than a horizontal bar. The dialog cannot be cancelled, so the caller
     * must dismiss it.
     */
    public static MaterialDialog.Builder getUpdateProgressDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.text_dialog_update_title)
                .content(R.string.text_dialog_update_content)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(false);
    }

    public static MaterialDialog.Builder getUpdateFailDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.text_dialog_update_fail_title)
                .content(R.string.text_dialog_update_fail_content)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.action_dialog_update_fail_confirm);
    }

}
