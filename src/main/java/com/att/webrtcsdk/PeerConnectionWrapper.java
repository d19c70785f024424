package com.att.webrtcsdk;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.util.Log;

import java.util.List;

import org.webrtc.LooperExecutor;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;

/**
 * A wrapper around the standard Android WebRTC peer connection implementation. This class permits
 * setup of audio and video streams, and deals with media constraints, ICE options, and audio
 * settings.
 */
public final class PeerConnectionWrapper {
  /**
   * Public calls mostly post work to looperExecutor, so peer-connection state is touched on its
   * thread. Exceptions: initializePeerConnection's constraint setup, addRemoteStream's field
   * write, and the EnableDisable methods.
   */
  private static final String TAG = "PeerConnectionWrapper";
  private final LooperExecutor looperExecutor;
  private final PeerConnectionFactorySettings factorySettings;
  private final List<PeerConnectionEventListener> eventListeners;
  private final VideoHandler videoHandler;
  private final AudioHandler audioHandler;
  /**
   * Created only inside the initializePeerConnection task; until then offers, answers and remote
   * descriptions get null.
   */
  private LocalSdpObserver sdpObserver;
  /**
   * Set only by the initializePeerConnectionFactory task and stays null if Android globals fail.
   */
  private PeerConnectionFactory factory;
  private PeerConnectionSettings settings;
  private PeerConnection peerConnection;
  private MediaStream localStream;
  private MediaStream remoteStream;

  public PeerConnectionWrapper(PeerConnectionFactorySettings factorySettings) {
    this(factorySettings, new DefaultAudioHandler(), new DefaultVideoHandler());
  }

  /**
   * Constructs a <code>PeerConnectionWrapper</code> with the given audio and video handlers.
   *
   * @param audioHandler For handling audio media and creating media constraints based on user-
   *                     defined criteria (e.g. Echo Cancellation required on all devices.)
   * @param videoHandler For handling video media and creating media constraints based on user-
   *                     defined criteria (e.g. A minimum streaming resolution required for all
   *                     devices)
   */
  public PeerConnectionWrapper(PeerConnectionFactorySettings factorySettings,
                               AudioHandler audioHandler,
                               VideoHandler videoHandler) {
    this.factorySettings = factorySettings;
    // Keeps the same list object as the factory settings, so listeners added there later are
    // notified too.
    this.eventListeners = factorySettings.getEventListeners();
    this.factory = null;
    this.looperExecutor = new LooperExecutor();
    this.videoHandler = videoHandler;
    this.audioHandler = audioHandler;
    this.sdpObserver = null;
    this.localStream = null;
    this.remoteStream = null;
  }

  /**
   * Initialize the peer connection factory class. This only needs to be performed once per session.
   *
   * @param context   The Android OS Context
   * @param eglContext The rendering context.
   */
  public void initializePeerConnectionFactory(final Context context,
                                              final EGLContext eglContext) {
    Log.d(TAG, "Initializing peer connection factory");

    // All peer connection work runs on the looper executor's thread.
    looperExecutor.requestStart();

    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        boolean hasVideo = factorySettings.hasVideo();
        // The VP9 trial string is set only when video is on and VP9 is the chosen codec; otherwise
        // null is passed.
        String fieldTrials = hasVideo &&
            factorySettings.getVideoCodec() == VideoCodec.VP9 ?
            "WebRTC-SupportVP9/Enabled/" : null;
        PeerConnectionFactory.initializeFieldTrials(fieldTrials);

        boolean initializeAudio = true;
        boolean initializeVideo = true;
        boolean videoHwAccel = factorySettings.shouldAttemptHardwareAcceleration();
        boolean initializeAndroidGlobals =
            PeerConnectionFactory.initializeAndroidGlobals(
                context, initializeAudio, initializeVideo, videoHwAccel, eglContext);
        // On failure every listener gets an error and factory stays null, so a later
        // initializePeerConnection reports that the factory was not initialized.
        if (!initializeAndroidGlobals) {
          for (PeerConnectionEventListener eventListener : eventListeners) {
            eventListener.onPeerConnectionError("initializeAndroidGlobal() failed");
          }
          return;
        }
        factory = new PeerConnectionFactory();
      }
    });
  }

  /**
   * Initializes and sets media constraints for the <code>RTCPeerConnection</code>. This method must
   * be called prior to creating an offer or answer.
   *
   * @param localRender VideoRenderer Callback used by local stream
   * @param remoteRender VideoRenderer Callback used by remote stream
   * @param settings Settings used to create the peer connection
   * @param audioManager Android OS AudioManager.
   */
  public void initializePeerConnection(final VideoRenderer.Callbacks localRender,
                                       final VideoRenderer.Callbacks remoteRender,
                                       final PeerConnectionSettings settings,
                                       final AudioManager audioManager) {
    // Stored right away on the caller's thread, even when the checks below return early.
    this.settings = settings;
    Log.d(TAG, "Video Device Count: " + VideoCapturerAndroid.getDeviceCount());
    final boolean hasVideo = factorySettings.hasVideo();
    // Fails early with video on and no camera, before anything is posted to the executor.
    if (hasVideo && VideoCapturerAndroid.getDeviceCount() == 0) {
      for (PeerConnectionEventListener eventListener : eventListeners) {
        eventListener.onPeerConnectionError("Video enabled but no video devices found");
      }
      return;
    }

    // Constraints are set up on the caller's thread, before the posted task runs.
    if (hasVideo) {
      MediaConstraints videoConstraints = settings.getVideoConstraints();
      videoHandler.initMediaConstraints(factorySettings, videoConstraints);
    }

    MediaConstraints audioConstraints = settings.getAudioConstraints();
    audioHandler.initMediaConstraints(factorySettings, audioConstraints);

    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Initializing peer connection");
        // The factory task was posted earlier on the same thread, so it has run by now. Null here
        // means it failed or was never requested.
        if (factory == null) {
          for (PeerConnectionEventListener eventListener : eventListeners) {
            eventListener.onPeerConnectionError("PeerConnectionFactory must first be initialized");
          }
          return;
        }

        // Stream label used for the local media stream.
        String localStreamId = "ARDAMS";
        localStream = factory.createLocalMediaStream(localStreamId);

        if (hasVideo) {
          Log.d(TAG, "Initializing peer connection with video enabled");
          videoHandler.initVideo(factory, localRender, remoteRender, localStream);
        }

        audioHandler.initAudio(factory, localStream, audioManager);

        List<PeerConnection.IceServer> iceServers = settings.getIceServers();
        MediaConstraints pcConstraints = settings.getPcConstraints();
        PeerConnection.Observer pcObserver =
            new PeerConnectionObserver(eventListeners, looperExecutor);
        peerConnection = factory.createPeerConnection(iceServers, pcConstraints, pcObserver);


        // Posts a separate task that runs after this one, once peerConnection is assigned.
        addLocalStream(localStream);

        // The boolean is true when the settings carry no offer, meaning this side is the one that
        // offers.
        sdpObserver = new LocalSdpObserver(looperExecutor,
            peerConnection,
            eventListeners,
            settings.getSdpOffer() == null,
            factorySettings);
        Log.d(TAG, "Finished initializing peer connection");
      }
    });
  }


  /**
   * Creates an offer with default offer settings
   */
  public void createOffer() {
    // Audio is always offered; video only when the factory settings enable it.
    Boolean offerToReceiveVideo = factorySettings.hasVideo();
    Boolean offerToReceiveAudio = true;
    createOffer(offerToReceiveAudio, offerToReceiveVideo);
  }

  /**
   * Creates an offer and initializes local SDP observer. When localDescription
   * is set on the <code>RTCPeerConnection</code>, the LocalSdpObserver will trigger callbacks
   * registered in <code>PeerConnectionEventListener</code> methods.
   */
  public void createOffer(Boolean offerToReceiveAudio, Boolean offerToReceiveVideo) {
    // Both keys go in as mandatory constraints with "true"/"false" strings. A null Boolean
    // argument throws when it is unboxed.
    final MediaConstraints sdpConstraints = new MediaConstraints();
    sdpConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
            offerToReceiveVideo ? "true" : "false"));
    sdpConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
            offerToReceiveAudio ? "true" : "false"));
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "createOffer()");
        // Needs initializePeerConnection to have run first; otherwise peerConnection and
        // sdpObserver are still null.
        peerConnection.createOffer(sdpObserver, sdpConstraints);
      }
    });
  }

  /**
   * Initializes local SDP observer. When localDescription is set on the <code>RTCPeerConnection</code>,
   * the LocalSdpObserver will trigger callbacks registered in <code>PeerConnectionEventListener</code> methods.
   */
  public void createAnswer() {
    Log.d(TAG, "Attempting to create an answer");
    final MediaConstraints sdpConstraints = new MediaConstraints();
    sdpConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
            factorySettings.hasVideo() ? "true" : "false"));
    // Audio receive is always requested; video follows hasVideo().
    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "createAnswer()");
        peerConnection.createAnswer(sdpObserver, sdpConstraints);
      }
    });
  }

  /**
   * Attempts to set the RemoteDescription in the peer connection
   */
  public void setRemoteDescription(final SessionDescription sdp) {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Applies the preferred codecs and bit rates to the remote SDP before it is set, so remote
        // codec order follows local choices.
        SessionDescription sdpDescription = SdpTransformer.transformCodecs(sdp, factorySettings);
        Log.d(TAG, "setRemoteDescription() type: " + sdpDescription.type);
        peerConnection.setRemoteDescription(sdpObserver, sdpDescription);
      }
    });
  }

  /**
   * Delivers the local description via callback
   */
  public void getLocalDescription(final PeerConnectionCallbacks.LocalDescriptionCallback callback) {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Runs on the executor, so it sees the description after any earlier queued offer or
        // answer tasks.
        callback.onLocalDescription(peerConnection.getLocalDescription());
      }
    });
  }

  /**
   * Delivers the remote description via callback
   */
  public void getRemoteDescription(
      final PeerConnectionCallbacks.RemoteDescriptionCallback callback) {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onRemoteDescription(peerConnection.getRemoteDescription());
      }
    });
  }

  /**
   * Adds local stream to the peer connection
   */
  public void addLocalStream() {
    // Reads localStream now, on the caller's thread. Before initialization has run, that value is
    // null.
    addLocalStream(localStream);
  }

  /**
   * Adds stream to the peer connection
   */
  public void addLocalStream(final MediaStream stream) {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Attempting to add local stream");
        peerConnection.addStream(stream);
      }
    });
  }

  /**
   * Removes the local stream from the peer connection
   */
  public void removeLocalStream() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Attempting to remove Local Stream");
        peerConnection.removeStream(localStream);
      }
    });
  }

  /**
   * Stores the remote stream and hands it to the <code>VideoHandler</code>
   */
  public void addRemoteStream(final MediaStream stream) {
    remoteStream = stream;
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        int videoTrackSize = stream.videoTracks.size();
        Log.d(TAG, "Attempting to add remote stream with video tracks: " + videoTrackSize);
        videoHandler.addRemoteStream(stream);
      }
    });
  }

  /**
   * Removes a remote stream from the <code>VideoHandler</code>
   */
  public void removeRemoteStream(final MediaStream stream) {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Attempting to remove remote stream");
        videoHandler.removeRemoteStream(stream);
      }
    });
  }

  /**
   * Stops the peer connection, the looper executor thread, and any media streams or sources.
   * When this method is called it is not possible to start the peer connection again without
   * first calling initializePeerConnectionFactory(...) again.
   */
  public void close() {
    Log.d(TAG, "close() called.");

    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Guarded because close() may run when initialization never finished.
        if (peerConnection != null) {
          peerConnection.dispose();
        }
        videoHandler.close();
        audioHandler.close();
        if (factory != null) {
          factory.dispose();
        }
        // Listeners hear of the close only after everything has been disposed.
        for (PeerConnectionEventListener eventListener : eventListeners) {
          eventListener.onPeerConnectionClosed();
        }
      }
    });
    // Stop is requested after queuing the dispose task, so that task can still run first.
    looperExecutor.requestStop();
  }

  /**
   * Stops the media streams and capture without disposing the peer connection.
   */
  public void stop() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        videoHandler.stop();
        audioHandler.stop();
      }
    });
  }


  /**
   * Restarts the media streams and capture without disposing the peer connection.
   */
  public void restart() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        videoHandler.restart();
        audioHandler.restart();
      }
    });
  }

  /**
   * Mutes the microphone
   */
  public void muteMicroPhone() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        audioHandler.muteMicrophone();
      }
    });
  }

  /**
   * Unmutes the microphone
   */
  public void unmuteMicroPhone() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        audioHandler.unmuteMicrophone();
      }
    });
  }

  /**
   * Turns the speaker on
   */
  public void speakerOn() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        audioHandler.speakerOn();
      }
    });
  }

  /**
   * Turns the speaker off
   */
  public void speakerOff() {
    looperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        audioHandler.speakerOff();
      }
    });
  }

  /**
   * Enables or disables the video stream
   */
  public void videoEnableDisable(boolean bEnableDisable) {
    // Runs on the caller's thread and throws if localStream is not yet created. Only the first
    // video track is toggled.
    if (localStream.videoTracks.size() > 0) {
      localStream.videoTracks.get(0).setEnabled(bEnableDisable);
    }

  }

  /**
   * Enables or disables the audio stream
   */
  public void audioEnableDisable(boolean bEnableDisable) {
    // Only the first audio track is toggled; the same precondition as videoEnableDisable applies.
    if (localStream.audioTracks.size() > 0) {
      localStream.audioTracks.get(0).setEnabled(bEnableDisable);
    }
  }

  /**
   * Enables or disables both video and audio streams
   */
  public void streamsEnableDisable(boolean bEnableDisable) {
    this.audioEnableDisable(bEnableDisable);
    this.videoEnableDisable(bEnableDisable);
  }
}
