/*
 * Stand-in for the WebRTC engine's org.webrtc.MediaSource (see SessionDescription).
 */
package org.webrtc;

/**
 * A local media source; live until disposed.
 */
public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  protected State state = State.LIVE;

  public State state() {
    return state;
  }

  public void dispose() {
    state = State.ENDED;
  }
}
