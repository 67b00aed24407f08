/*
 * Host contract that supplies a Context and receives an onWebFinish notification.
 */
package me.welvelor.web;

import android.content.Context;

public interface HekrWebInterface {

    Context getContext();

    void onWebFinish();
}
