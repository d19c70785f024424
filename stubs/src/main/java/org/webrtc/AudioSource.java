/*
 * Stand-in for the WebRTC engine's org.webrtc.AudioSource (see SessionDescription).
 */
package org.webrtc;

public class AudioSource extends MediaSource {
}
