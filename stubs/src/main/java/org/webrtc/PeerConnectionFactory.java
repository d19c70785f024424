/*
 * Stand-in for the WebRTC engine's org.webrtc.PeerConnectionFactory (see SessionDescription). It
 * makes the stand-in streams, tracks, sources and peer connections; no media flows.
 */
package org.webrtc;

import android.content.Context;
import android.opengl.EGLContext;

import java.util.List;

public class PeerConnectionFactory {
  /**
   * No field trial changes what this stand-in does.
   */
  public static void initializeFieldTrials(String fieldTrialsInitString) {
  }

  /**
   * Fails (false) without a context, as the engine cannot reach the device's audio and video.
   */
  public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                 boolean initializeVideo,
                                                 boolean videoHwAcceleration,
                                                 EGLContext renderEGLContext) {
    return context != null;
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                             MediaConstraints constraints,
                                             PeerConnection.Observer observer) {
    // The ICE servers and constraints are ignored here; the engine uses them for candidate
    // gathering and setup.
    return new PeerConnection(observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public VideoSource createVideoSource(VideoCapturerAndroid capturer,
                                       MediaConstraints constraints) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack();
  }

  public void dispose() {
  }
}
