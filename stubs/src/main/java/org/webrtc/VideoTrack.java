/*
 * Stand-in for the WebRTC engine's org.webrtc.VideoTrack (see SessionDescription).
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * A video track and the renderers its frames go to.
 */
public class VideoTrack extends MediaStreamTrack {
  public final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

  public void addRenderer(VideoRenderer renderer) {
    renderers.add(renderer);
  }
}
