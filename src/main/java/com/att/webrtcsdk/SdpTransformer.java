package com.att.webrtcsdk;

import org.webrtc.SessionDescription;
import org.webrtc.Util;

/**
 * A class for SDP manipulation
 */
public final class SdpTransformer {
  private static final String TAG = "SdpTransformer";
  /**
   * Sentinel meaning "leave bit rate unchanged"; any other value, even zero or negative, is
   * applied.
   */
  private static final int INVALID_BIT_RATE = -1;

  private String sdpDescription;


  /**
   * The regex must match the whole line (String.matches). Matching lines are replaced by newLine,
   * or dropped when newLine is null. Every kept line ends in CRLF, including the last one.
   */
  private SdpTransformer modifySdpLines(String match, String newLine) {
    //RFC 4566 uses carriage return line feed as the end of line character
    String[] sdpLines = sdpDescription.split("\r\n");
    StringBuilder stringBuilder = new StringBuilder();
    for (String sdpLine : sdpLines) {
      if (sdpLine.matches(match)) {
        if (newLine == null) {
          continue;
        } else {
          sdpLine = newLine;
        }
      }
      stringBuilder.append(sdpLine).append("\r\n");
    }
    sdpDescription = stringBuilder.toString();
    return this;
  }

  private SdpTransformer removeSdpLines(String match) {
    return modifySdpLines(match, null);
  }

  /**
   * Construct an SDP option transformer from an SDP description
   *
   * @param sdpDescription Details on SDP candidates
   */
  public SdpTransformer(String sdpDescription) {
    this.sdpDescription = sdpDescription;
  }

  /**
   * Set the video codec options for the SDP. This must be used prior to calling transform()
   *
   * @param videoCodec  The video codec
   * @param videoBitRate The start bit rate. Use INVALID_BIT_RATE (-1) to leave the bit rate
   *                    unchanged.
   */
  public SdpTransformer setVideoCodec(VideoCodec videoCodec, int videoBitRate) {
    // Start bit rate is set before codec preference; only H264 changes codec order.
    if (videoBitRate != INVALID_BIT_RATE) {
      sdpDescription = Util.setStartBitrate(videoCodec.codecToString(),
          true, sdpDescription,
          videoBitRate);
    }

    switch (videoCodec) {
      case H264:
        sdpDescription = Util.preferCodec(sdpDescription, videoCodec.codecToString(), false);
        break;
      case VP9:
        //VP9 doesn't require special handling.
        break;
      case VP8:
      default:
        break;
    }
    return this;
  }

  /**
   * Set the video codec options for the SDP without specifying a start bit rate.
   *
   * @param videoCodec  The video codec
   */
  public SdpTransformer setVideoCodec(VideoCodec videoCodec) {
    return setVideoCodec(videoCodec, INVALID_BIT_RATE);
  }


  /**
   * Set the audio codec options for the SDP. This must be used prior to calling transform()
   *
   * @param audioCodec  The audio codec
   * @param audioBitRate The start bit rate, applied for OPUS only. Use INVALID_BIT_RATE (-1) to
   *                    leave the bit rate unchanged.
   */
  public SdpTransformer setAudioCodec(AudioCodec audioCodec, int audioBitRate) {
    switch (audioCodec) {
      case OPUS:
        // The bit rate applies to OPUS only. ISAC is preferred with no bit-rate change.
        if (audioBitRate != INVALID_BIT_RATE) {
          sdpDescription = Util.setStartBitrate(audioCodec.codecToString(), false,
              sdpDescription,
              audioBitRate);
        }
        break;
      case ISAC:
        sdpDescription = Util.preferCodec(sdpDescription, audioCodec.codecToString(), true);
        break;
      default:
        break;
    }
    return this;
  }

  /**
   * Set the audio codec options for the SDP without specifying a start bit rate.
   *
   * @param audioCodec  The audio codec
   */
  public SdpTransformer setAudioCodec(AudioCodec audioCodec) {
    return setAudioCodec(audioCodec, INVALID_BIT_RATE);
  }


  /**
   * Removes IPv6 ICE candidate lines from the SDP.
   */
  public SdpTransformer removeIPv6Candidates() {
    // Matches candidates whose address is eight hex groups joined by colons. Shortened IPv6 forms
    // like "fe80::1" do not match and are kept.
    String match = "^a=candidate:\\w+\\s\\d\\s\\w+\\s\\d+\\s(?:[a-f0-9]{1,4}:){7}[a-f0-9]{1,4}.+";

    return removeSdpLines(match);
  }

  /**
   * Sets the SDP setup method to actpass
   * A setup=active means I will initiate DTLS handshake
   * A setup=passive means I will wait for you to initiate DTLS handshake
   * A setup=actpass means either is okay
   */
  public SdpTransformer changeSetupToActPass() {
    // Lines already set to actpass are left alone; this only touches passive or active lines.
    String match = "^(a=setup:passive|a=setup:active)";
    String newAttribute = "a=setup:actpass";
    return modifySdpLines(match, newAttribute);
  }

  /**
   * Sets the SDP setup method to passive
   */
  public SdpTransformer changeSetupToPass() {
    String match = "^(a=setup:actpass|a=setup:active)";
    String newAttribute = "a=setup:passive";
    return modifySdpLines(match, newAttribute);
  }

  /**
   * @return The SDP with updates
   */
  public String transform() {
    return sdpDescription;
  }

  public boolean containsVideo() {
    return containsVideo(sdpDescription);
  }

  public boolean isHeld() {
    // Plain substring test: any sendonly attribute, in any media section, counts as held.
    return sdpDescription.contains("a=sendonly");
  }

  /**
   * Applies the preferred video and audio codec options to the SDP
   *
   * @param sdp SessionDescription to transform
   * @param preferredOptions    Preferred codecs and start bit rates
   */
  public static SessionDescription transformCodecs(SessionDescription sdp,
                                                   PeerConnectionFactorySettings preferredOptions) {
    // Video changes apply only when hasVideo(); audio codec options are always applied. The SDP
    // type is kept.
    SdpTransformer sdpTransformer = new SdpTransformer(sdp.description);

    if (preferredOptions.hasVideo()) {
      sdpTransformer.setVideoCodec(preferredOptions.getVideoCodec(), preferredOptions.getVideoStartBitRate());
    }
    String sdpDescription = sdpTransformer.setAudioCodec(preferredOptions.getAudioCodec(),
        preferredOptions.getAudioStartBitRate())
        .transform();

    return new SessionDescription(sdp.type,
        sdpDescription);
  }

  public static boolean containsVideo(String sdpDescription) {
    // Substring test for an "a=mid:video" style attribute, not a parse of the m= lines.
    return sdpDescription.contains("mid:video");
  }

}
