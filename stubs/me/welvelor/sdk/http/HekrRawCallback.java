// Stands in for the device-cloud SDK: the raw status code and body of an HTTP call.
package me.welvelor.sdk.http;

public interface HekrRawCallback {
    void onSuccess(int statusCode, byte[] bytes);

    void onError(int statusCode, byte[] bytes);
}
