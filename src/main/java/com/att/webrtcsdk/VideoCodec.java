package com.att.webrtcsdk;

/**
 * Each name is the string that codecToString() returns, used for SDP codec matching.
 */
public enum VideoCodec {
  VP8("VP8"),

  /**
   * Note, not all platforms support VP9
   */
  VP9("VP9"),
  H264("H264");

  private final String codec;

  VideoCodec(String codec) {
    this.codec = codec;
  }

  public String codecToString() {
    return codec;
  }
}
