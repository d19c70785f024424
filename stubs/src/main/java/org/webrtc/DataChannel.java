/*
 * Stand-in for the WebRTC engine's org.webrtc.DataChannel (see SessionDescription). The SDK
 * handles no data channels, so nothing here carries data.
 */
package org.webrtc;

public class DataChannel {
}
