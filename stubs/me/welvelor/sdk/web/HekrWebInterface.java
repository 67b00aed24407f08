// Stands in for the device-cloud SDK: the host screen of a control page.
package me.welvelor.sdk.web;

import android.content.Context;

public interface HekrWebInterface {
    Context getContext();

    void onFinish();
}
