/*
 * Stand-in for the WebRTC engine's org.webrtc.AudioTrack (see SessionDescription).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
