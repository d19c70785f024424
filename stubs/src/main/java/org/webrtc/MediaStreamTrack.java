/*
 * Stand-in for the WebRTC engine's org.webrtc.MediaStreamTrack (see SessionDescription).
 */
package org.webrtc;

/**
 * A track of a media stream, enabled when created.
 */
public class MediaStreamTrack {
  private final String id;
  private boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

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
