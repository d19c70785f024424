/*
 * Stand-in for the WebRTC engine's org.webrtc.VideoSource (see SessionDescription).
 */
package org.webrtc;

/**
 * Video from a camera capturer; stop() mutes it until restart().
 */
public class VideoSource extends MediaSource {
  public void stop() {
    state = State.MUTED;
  }

  public void restart() {
    state = State.LIVE;
  }
}
