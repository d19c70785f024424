/*
 * Stand-in for the WebRTC engine's org.webrtc.MediaConstraints (see SessionDescription).
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Mandatory key/value constraints for media and for offers and answers.
 */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Only the mandatory list; the engine's class also has an optional one.
   */
  public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
}
