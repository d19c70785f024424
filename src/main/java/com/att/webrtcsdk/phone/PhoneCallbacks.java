/*
 * Callback types for token association results, SDP hand-off for hold and resume, and confirming a
 * received modification.
 */
package com.att.webrtcsdk.phone;

public interface PhoneCallbacks {
    interface SuccessCallback {
        void onSuccess();
    }
    interface ErrorCallback {
        void onError(String error);
    }
    interface HoldCallback {
        void onSdpReady(String sdp);
    }
    interface ResumeCallback {
        void onSdpReady(String sdp);
    }
    interface ModificationCallback {
        public void onSetRemoteSuccess();
    }
}
