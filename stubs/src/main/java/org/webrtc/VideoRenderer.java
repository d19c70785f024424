/*
 * Stand-in for the WebRTC engine's org.webrtc.VideoRenderer (see SessionDescription). No frames
 * are decoded here, so the callbacks are only held.
 */
package org.webrtc;

public class VideoRenderer {
  /**
   * What the app draws video with.
   */
  public interface Callbacks {
  }

  public final Callbacks callbacks;

  public VideoRenderer(Callbacks callbacks) {
    this.callbacks = callbacks;
  }
}
