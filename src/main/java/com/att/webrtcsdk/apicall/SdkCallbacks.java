/*
 * Result pair that ApiRequest completes: onSuccess takes a result whose type varies by call, and
 * onError takes a message.
 */
package com.att.webrtcsdk.apicall;

public interface SdkCallbacks {
    interface SuccessCallback {
        void onSuccess(Object object);
    }

    interface ErrorCallback {
        void onError(String error);
    }
}
