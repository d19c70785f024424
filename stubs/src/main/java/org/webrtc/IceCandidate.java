/*
 * Stand-in for the WebRTC engine's org.webrtc.IceCandidate (see SessionDescription).
 */
package org.webrtc;

/**
 * One ICE candidate line and the media section it belongs to.
 */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
