package com.att.webrtcsdk;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Settings used to initialize a peer connection in the <code>PeerConnectionWrapper</code> class.
 */
public final class PeerConnectionSettings {
  /**
   * Holds the builder's own list, so later builder calls still show up here; the getter hands out
   * a copy instead.
   */
  private final List<PeerConnection.IceServer> iceServers;
  private final List<IceCandidate> iceCandidates;
  private final MediaConstraints pcConstraints;
  private final MediaConstraints audioConstraints;
  private final MediaConstraints videoConstraints;
  private final SessionDescription sdpOffer;

  /**
   * Stores every argument as given; no field is checked for null, so unset constraints and offer
   * stay null.
   */
  private PeerConnectionSettings(List<PeerConnection.IceServer> iceServers,
                                 List<IceCandidate> iceCandidates,
                                 MediaConstraints pcConstraints,
                                 MediaConstraints audioConstraints,
                                 MediaConstraints videoConstraints,
                                 SessionDescription sdpOffer) {
    this.iceServers = iceServers;
    this.iceCandidates = iceCandidates;
    this.pcConstraints = pcConstraints;
    this.audioConstraints = audioConstraints;
    this.videoConstraints = videoConstraints;
    this.sdpOffer = sdpOffer;
  }


  /**
   * Gets a list of ICE servers that will be used to construct the <code>RTCPeerConnection</code>.
   * @return list of ICE servers
   */
  public List<PeerConnection.IceServer> getIceServers() {
    // Returns a fresh list on each call, so callers can add or remove servers without changing
    // these settings. The server objects themselves are shared, not copied.
    List<PeerConnection.IceServer> iceServersCopy = new LinkedList<>();
    for (PeerConnection.IceServer iceServer : iceServers) {
      iceServersCopy.add(iceServer);
    }
    return iceServersCopy;
  }

  /**
   * Gets initial list of IceCandidates that will be added to the call
   * @return list of initial set of IceCandidates
   */
  public List<IceCandidate> getIceCandidates() {
    // Same copy rule as getIceServers: a new list on each call, with the same candidate objects.
    List<IceCandidate> iceCandidatesCopy = new LinkedList<>();
    for (IceCandidate iceCandidate : iceCandidates) {
      iceCandidatesCopy.add(iceCandidate);
    }
    return iceCandidatesCopy;
  }

  /**
   * May be null when the builder never set it; this value is passed straight to
   * createPeerConnection.
   */
  public MediaConstraints getPcConstraints() {
    return pcConstraints;
  }

  public MediaConstraints getAudioConstraints() {
    return audioConstraints;
  }

  public MediaConstraints getVideoConstraints() {
    return videoConstraints;
  }

  /**
   * Null means no offer was supplied, which the wrapper reads as "this peer makes the offer".
   */
  public SessionDescription getSdpOffer() {
    return sdpOffer;
  }

  /**
   * Fluent builder. Both lists start empty, so build() with no servers or candidates gives empty
   * lists, not null.
   */
  public static class Builder {
    private List<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private List<IceCandidate> iceCandidates = new LinkedList<>();
    private MediaConstraints pcConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints videoConstraints;
    private SessionDescription sdpOffer;

    /**
     * Adds an ICE server to the list of ICE servers that will be used to construct the
     * <code>RTCPeerConnection</code>.
     */
    public Builder addIceServer(PeerConnection.IceServer iceServer) {
      // Duplicates and nulls are kept; the order added is the order handed to the peer connection.
      iceServers.add(iceServer);
      return this;
    }

    /**
     * Adds the IceCandidate to list of IceCandidates that will be added to the call.
     */
    public Builder addIceCandidate(IceCandidate iceCandidate) {
      iceCandidates.add(iceCandidate);
      return this;
    }

    public Builder setPcConstraints(MediaConstraints pcConstraints) {
      this.pcConstraints = pcConstraints;
      return this;
    }

    /**
     * Sets the audio constraints for the <code>RTCPeerConnection</code>.
     * Setting this field is optional.
     */
    public Builder setAudioConstraints(MediaConstraints audioConstraints) {
      this.audioConstraints = audioConstraints;
      return this;
    }

    /**
     * Sets video constraints for the <code>RTCPeerConnection</code>.
     */
    public Builder setVideoConstraints(MediaConstraints videoConstraints) {
      this.videoConstraints = videoConstraints;
      return this;
    }

    /**
     * Adds a stun server to the ICE servers used to construct the <code>RTCPeerConnection</code>.
     * Setting this field is optional.
     */
    public Builder addStunServer(String stunServer) {
      // Builds a server entry from the URI alone, with no credentials.
      addIceServer(new PeerConnection.IceServer(stunServer));
      return this;
    }

    /**
     * Adds a turn server to the ICE servers used to construct the <code>RTCPeerConnection</code>.
     * Setting this field is optional.
     */
    public Builder addTurnServer(String turnServer, String username, String password) {
      addIceServer(new PeerConnection.IceServer(turnServer, username, password));
      return this;
    }

    /**
     * Sets an optional offer that will be given to this peer.
     * Setting this field is optional.
     */
    public Builder setSdpOffer(SessionDescription sdpOffer) {
      this.sdpOffer = sdpOffer;
      return this;
    }

    /**
     * Creates the <code>PeerConnectionSettings</code> settings.
     */
    public PeerConnectionSettings build() {
      // Passes its lists without copying, so calling add methods after build() still changes the
      // settings already built.
      return new PeerConnectionSettings(iceServers, iceCandidates, pcConstraints, audioConstraints,
              videoConstraints, sdpOffer);
    }
  }
}
