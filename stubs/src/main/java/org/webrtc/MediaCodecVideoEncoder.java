/*
 * Stand-in for the WebRTC engine's org.webrtc.MediaCodecVideoEncoder (see SessionDescription).
 * It asks Android's MediaCodecList for a hardware VP8 encoder.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {
  private static final String VP8_MIME_TYPE = "video/x-vnd.on2.vp8";

  public static boolean isVp8HwSupported() {
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
      // Any hardware VP8 encoder counts here; the engine also requires one of its known vendor
      // codec-name prefixes.
      if (!info.isEncoder() || !info.isHardwareAccelerated()) {
        continue;
      }
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(VP8_MIME_TYPE)) {
          return true;
        }
      }
    }
    return false;
  }
}
