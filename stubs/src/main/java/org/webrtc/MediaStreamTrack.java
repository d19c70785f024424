/*
 * Stand-in for the WebRTC engine's org.webrtc.MediaStreamTrack (see SessionDescription).
 */
package org.webrtc;

/**
 * A track of a media stream, enabled when created.
 */
public class MediaStreamTrack {
  private boolean enabled = true;

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
    enabled = false;
  }
}
