/*
 * Stand-in for the WebRTC engine's org.webrtc.PeerConnection (see SessionDescription). Offers and
 * answers are built from the local streams' tracks and the constraints, descriptions are stored as
 * set, and a remote description with media yields a remote stream. No network or media is used.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  /**
   * Receives the peer connection's events.
   */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  /**
   * A STUN or TURN server.
   */
  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri) {
      this(uri, "", "");
    }

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }
  }

  private final Observer observer;
  private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
  private final long sessionId = Math.abs(new Random().nextLong());
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private MediaStream remoteStream;
  private IceGatheringState iceGatheringState = IceGatheringState.NEW;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  private static boolean wants(MediaConstraints constraints, String key) {
    for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
      if (pair.getKey().equals(key)) {
        return Boolean.parseBoolean(pair.getValue());
      }
    }
    return false;
  }

  /**
   * Whether a local stream has a track of the kind.
   */
  private boolean sends(boolean video) {
    for (MediaStream stream : localStreams) {
      if (!(video ? stream.videoTracks : stream.audioTracks).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes a media section; it is sendrecv when a local track of its kind is added, else
   * recvonly.
   */
  private String section(String media, String payloadTypes, String setup, String codecLines) {
    return "m=" + media + " 9 UDP/TLS/RTP/SAVPF " + payloadTypes + "\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=setup:" + setup + "\r\n"
        + "a=mid:" + media + "\r\n"
        + (sends(media.equals("video")) ? "a=sendrecv\r\n" : "a=recvonly\r\n")
        + codecLines;
  }

  /**
   * Writes an SDP with an audio section and, if asked, a video section.
   */
  private String describe(boolean audio, boolean video, String setup) {
    return "v=0\r\n"
        + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
        + "s=-\r\n"
        + "t=0 0\r\n"
        + (audio ? section("audio", "111 103", setup, "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n") : "")
        + (video ? section("video", "100 101 107", setup, "a=rtpmap:100 VP8/90000\r\n"
            + "a=rtpmap:101 VP9/90000\r\n"
            + "a=rtpmap:107 H264/90000\r\n") : "");
  }

  public boolean addStream(MediaStream stream) {
    localStreams.add(stream);
    observer.onRenegotiationNeeded();
    return true;
  }

  public void removeStream(MediaStream stream) {
    localStreams.remove(stream);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    boolean audio = sends(false) || wants(constraints, "OfferToReceiveAudio");
    boolean video = sends(true) || wants(constraints, "OfferToReceiveVideo");
    // This calls back before returning, on the caller's thread; the engine calls back later, on
    // its signaling thread.
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
        describe(audio, video, "actpass")));
  }

  /**
   * Answers the remote offer with the same media sections.
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
      sdpObserver.onCreateFailure("No remote offer to answer");
      return;
    }
    String offer = remoteDescription.description;
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
        describe(offer.contains("m=audio"), offer.contains("m=video"), "active")));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    // Any description is taken, with no signaling-state check and no onSignalingChange, where the
    // engine checks it and may call onSetFailure.
    localDescription = sdp;
    sdpObserver.onSetSuccess();
    if (iceGatheringState != IceGatheringState.COMPLETE) {
      // No network is gathered from, so gathering completes at once.
      iceGatheringState = IceGatheringState.COMPLETE;
      observer.onIceGatheringChange(iceGatheringState);
    }
  }

  /**
   * Stores the description; the first one with media adds a remote stream with one audio track
   * and, for video, one video track.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    remoteDescription = sdp;
    if (remoteStream == null && sdp.description.contains("m=")) {
      remoteStream = new MediaStream();
      remoteStream.addTrack(new AudioTrack());
      if (sdp.description.contains("m=video")) {
        remoteStream.addTrack(new VideoTrack());
      }
      observer.onAddStream(remoteStream);
    }
    sdpObserver.onSetSuccess();
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public IceGatheringState iceGatheringState() {
    return iceGatheringState;
  }

  public void dispose() {
    observer.onSignalingChange(SignalingState.CLOSED);
  }
}
