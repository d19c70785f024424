/*
 * Stand-in for the WebRTC engine's org.webrtc.VideoCapturerAndroid (see SessionDescription). The
 * cameras are those Android reports through android.hardware.Camera.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Names the device's cameras and makes a capturer for one of them.
 */
public class VideoCapturerAndroid {
  private VideoCapturerAndroid() {
  }

  public static int getDeviceCount() {
    return Camera.getNumberOfCameras();
  }

  /**
   * Returns the name of camera {@code index}, or null when there is no such camera.
   */
  public static String getDeviceName(int index) {
    if (index < 0 || index >= getDeviceCount()) {
      return null;
    }
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
  }

  public static String getNameOfFrontFacingDevice() {
    for (int i = 0; i < getDeviceCount(); ++i) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return getDeviceName(i);
      }
    }
    return null;
  }

  /**
   * Returns a capturer for the named camera, or null when no camera has that name.
   */
  public static VideoCapturerAndroid create(String deviceName) {
    for (int i = 0; i < getDeviceCount(); ++i) {
      if (getDeviceName(i).equals(deviceName)) {
        // This capturer opens no camera and captures no frames.
        return new VideoCapturerAndroid();
      }
    }
    return null;
  }
}
