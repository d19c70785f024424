/*
 * org.webrtc.Util: named by the SDK but in no served engine build, so written here with real
 * behaviour: edits of SDP text for codec preference and start bit rates.
 */
package org.webrtc;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
  private static final String TAG = "Util";
  private static final String VIDEO_START_BITRATE = "x-google-start-bitrate";
  private static final String AUDIO_MAX_BITRATE = "maxaveragebitrate";

  private Util() {
  }

  /**
   * Returns the payload type of the first rtpmap line naming the codec, or null.
   */
  private static String findPayloadType(String[] lines, String codec) {
    Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$",
        Pattern.CASE_INSENSITIVE);
    for (String line : lines) {
      Matcher matcher = rtpmap.matcher(line);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  private static String join(String[] lines) {
    StringBuilder sdp = new StringBuilder();
    for (String line : lines) {
      sdp.append(line).append("\r\n");
    }
    return sdp.toString();
  }

  /**
   * Sets the codec's start bit rate, in kbps, on its fmtp line, adding an fmtp line after its
   * rtpmap line if it has none: x-google-start-bitrate for video, maxaveragebitrate (in bps) for
   * audio. The SDP is returned unchanged when it does not offer the codec.
   */
  public static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription,
                                       int bitrateKbps) {
    String[] lines = sdpDescription.split("\r\n");
    String payloadType = findPayloadType(lines, codec);
    if (payloadType == null) {
      Log.w(TAG, "No rtpmap for codec: " + codec);
      return sdpDescription;
    }
    String parameter = isVideoCodec
        ? VIDEO_START_BITRATE + "=" + bitrateKbps
        : AUDIO_MAX_BITRATE + "=" + (bitrateKbps * 1000);
    String fmtp = "a=fmtp:" + payloadType + " ";

    for (int i = 0; i < lines.length; ++i) {
      if (lines[i].startsWith(fmtp)) {
        lines[i] = lines[i] + "; " + parameter;
        return join(lines);
      }
    }
    for (int i = 0; i < lines.length; ++i) {
      if (lines[i].startsWith("a=rtpmap:" + payloadType + " ")) {
        lines[i] = lines[i] + "\r\n" + fmtp + parameter;
        break;
      }
    }
    return join(lines);
  }

  /**
   * Moves the codec's payload type to the front of the audio or video m= line. The SDP is
   * returned unchanged when it has no such m= line or does not offer the codec.
   */
  public static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
    String[] lines = sdpDescription.split("\r\n");
    String mediaLine = isAudio ? "m=audio " : "m=video ";
    String payloadType = findPayloadType(lines, codec);

    for (int i = 0; i < lines.length; ++i) {
      if (lines[i].startsWith(mediaLine) && payloadType != null) {
        // m=<media> <port> <proto> <payload types...>
        String[] fields = lines[i].split(" ");
        StringBuilder line = new StringBuilder(fields[0]).append(' ').append(fields[1])
            .append(' ').append(fields[2]).append(' ').append(payloadType);
        for (int j = 3; j < fields.length; ++j) {
          if (!fields[j].equals(payloadType)) {
            line.append(' ').append(fields[j]);
          }
        }
        lines[i] = line.toString();
        return join(lines);
      }
    }
    Log.w(TAG, "No " + mediaLine + "line offering codec: " + codec);
    return sdpDescription;
  }
}
