/*
 * Stand-in for the WebRTC engine's org.webrtc.SdpObserver (see SessionDescription).
 */
package org.webrtc;

/**
 * Receives the results of creating and setting session descriptions.
 */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
