/*
 * Stand-in for the WebRTC engine's org.webrtc.SessionDescription: the served engine build carries
 * only Android-ABI native libraries, which cannot load on this JVM.
 */
package org.webrtc;

/**
 * An SDP offer or answer and its text.
 */
public class SessionDescription {
  public enum Type { OFFER, PRANSWER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
