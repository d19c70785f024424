/*
 * Keeps one process-wide signaling state (session id, active call id and access token) and turns
 * each phone action into an asynchronous ApiRequest call, whose success or error callback updates
 * that state and reports to the one registered SessionEventListener. createSession stores the
 * token and, once the reply is parsed, calls createWebsocket, which subscribes to EventHandler and
 * asks the server for a websocket; the listener hears onSessionCreated only after that second
 * request succeeds. The call methods send the stored session id and token, so they depend on
 * createSession having completed. Server events arrive through the EventHandler listener and are
 * mapped to listener callbacks, with termination reasons sorted into disconnect, reject, cancel or
 * user-not-found. Most callbacks use the listener without a null check, so one must be registered
 * before any request is made.
 */
package com.att.webrtcsdk.phone;

import android.util.Log;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.SdpTransformer;
import com.att.webrtcsdk.apicall.ApiRequest;
import com.att.webrtcsdk.apicall.SdkCallbacks;
import com.att.webrtcsdk.service.WebRTCEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signaling Session Class
 */
public final class Session implements SdkCallbacks {
    private final static String TAG = Session.class.getSimpleName();
    /**
     * Null means no open session, which is what sessionOpen tests; it is set from the
     * createSession reply and cleared by deleteSession or a failed websocket request. It is
     * volatile so a value written inside a request callback is seen by other threads.
     */
    private volatile String sessionId;
    /**
     * Set when answerCall or startCall succeeds, and cleared by an end or cancel failure, by
     * deleteSession, or by a termination event for this call.
     */
    private volatile String activeCallId;
    /**
     * Written at the start of createSession, before the server replies, so it stays set even if
     * session creation fails.
     */
    private volatile String accessToken;
    private final ApiRequest apiRequest = ApiRequest.getInstance();
    private final EventHandler eventHandler = EventHandler.getInstance();
    /**
     * Only one listener is held; it is not volatile, unlike the ids.
     */
    private SessionEventListener eventListener;

    /**
     * Replaces any earlier listener instead of adding to it.
     */
    public void registerEventListener(SessionEventListener listener) {
        this.eventListener = listener;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * True as soon as the createSession reply has been parsed, even before the websocket request
     * has succeeded.
     */
    public boolean sessionOpen() {
        return getSessionId() != null;
    }

    public void createSession(final String accessToken) {

        // An open session only causes a warning; the request still goes ahead and its reply
        // replaces sessionId.
        if (sessionOpen()) {
            Log.w(TAG, "Session already open and not expired.");
        }

        // Stored before the request so that createWebsocket and later calls can read it.
        this.accessToken = accessToken;
        apiRequest.createSession(accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                // If the reply lacks "sessionId", the exception is only logged, sessionId keeps
                // its previous value (null for a first session), and createWebsocket still runs.
                JSONObject jobj = (JSONObject) o;
                try {
                    sessionId = jobj.getString("sessionId");
                } catch (JSONException e) {
                    Log.wtf(TAG, e.getMessage(), e);
                }
                createWebsocket();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.CREATE_SESSION, s);
            }

        });
    }

    /**
     * On success it only records the call id; no listener callback is made.
     */
    public void answerCall(final String callId, String sdp) {
        apiRequest.answerCall(callId, sdp, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                activeCallId = callId;
                Log.d(TAG, "AnswerCall : " + o.toString());
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.ANSWER_CALL, s);
            }
        });
    }

    /**
     * The string form of the server reply is taken as the new call id.
     */
    public void startCall(final String calledParty, final String sdp) {
        apiRequest.startCall(accessToken, calledParty, sdp, sessionId, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                activeCallId = o.toString();
                // The outgoing SDP chooses the reported media: a video section gives AUDIO_VIDEO,
                // otherwise AUDIO.
                SdpTransformer sdpTransformer = new SdpTransformer(sdp);
                if (sdpTransformer.containsVideo()) {
                    eventListener.onCallConnecting(MediaType.AUDIO_VIDEO);
                } else {
                    eventListener.onCallConnecting(MediaType.AUDIO);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.START_CALL, s);
            }
        });

    }

    /**
     * Does not read or change session state, and reports to the caller's own callbacks rather than
     * to the registered listener.
     */
    public void associateAccessToken(final String userId, final String accessToken, final PhoneCallbacks.SuccessCallback successCallback, final PhoneCallbacks.ErrorCallback errorCallback) {
        apiRequest.associateAccessToken(userId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "AssociateToken : " + o.toString());
                successCallback.onSuccess();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                errorCallback.onError(s);
            }
        });
    }


    /**
     * With no open session it reports END_SESSION without contacting the server.
     */
    public void deleteSession() {
        if (!sessionOpen()) {
            Log.e(TAG, "Unable to delete session as no active session found.");
            eventListener.onError(PhoneErrorType.END_SESSION, "Unable to delete session as no active session found.");
        } else {
            apiRequest.deleteSession(accessToken, sessionId, new SuccessCallback() {
                @Override
                public void onSuccess(Object o) {
                    Log.d(TAG, "Logout : " + o.toString());
                    eventListener.onSessionDisconnected();
                }
            }, new ErrorCallback() {
                @Override
                public void onError(String s) {
                    Log.d(TAG, "Logout : " + s);
                    eventListener.onError(PhoneErrorType.END_SESSION, s);
                }
            });
            // The ids are cleared as soon as the request is issued, without waiting for the reply,
            // so sessionOpen is false at once and a repeated call, including one from the
            // websocket onClose handler, reports an error instead of sending a second delete.
            this.activeCallId = null;
            this.sessionId = null;
        }
    }

    public void createWebsocket() {
        // The EventHandler listener is registered before the websocket request is sent, so it is
        // in place by the time the server accepts.
        eventHandler.registerEventListener(new EventHandlerListener() {
            @Override
            public void onInvitationReceived(InvitationEvent event) {
                eventListener.onInvitationReceived(event);
            }

            @Override
            public void onSessionTerminated(final WebRTCEvent event) {
                // The resource-URL check comes before the call id is parsed; for example, a URL
                // ending in "/calls/abc" gives "abc", which clears activeCallId only when it
                // equals "abc".
                if (event.getResourceUrl() != null && event.getCallId().equals(activeCallId)) {
                    activeCallId = null;
                }
                // A null reason, "User busy" and any unrecognised reason all end as
                // onCallDisconnected; only the unrecognised case is also logged.
                String reason = event.getReason();
                if (reason == null) {
                    Log.d(TAG, "Reason is null...");
                    eventListener.onCallDisconnected(event.getCallId());
                } else if (reason.equals("User busy")) {
                    eventListener.onCallDisconnected(event.getCallId());
                } else if (reason.equals("Call rejected")) {
                    eventListener.onCallRejected(event.getCallId());
                } else if (reason.equals("Call canceled")) {
                    eventListener.onCallCanceled(event.getCallId());
                } else if (reason.equals("User not found")) {
                    // This callback carries no call id.
                    eventListener.onCallUserNotFound();
                } else {
                    eventListener.onCallDisconnected(event.getCallId());
                    Log.e(TAG, "Unknown reason for session termination: " + reason);
                }
            }

            @Override
            public void onCallConnected(final CallConnectedEvent event) {
                eventListener.onCallConnected(event);
            }

            @Override
            public void onModReceived(final WebRTCEvent event) {
                eventListener.onModReceived(event);
            }

            @Override
            public void onModTerminated(final WebRTCEvent event) {
                eventListener.onModTerminated(event);
            }

            @Override
            public void onError(String msg) {
                eventListener.onError(PhoneErrorType.GET_EVENTS, msg);
            }

            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {
                Log.d(TAG, "onClose() for event handler closed");
                // Closing the event channel while a session is open deletes the session on the
                // server; deleteSession clears sessionId first, so a repeated close does not
                // delete it again.
                if (sessionOpen()) {
                    deleteSession();
                }
            }

        });
        apiRequest.createWebSocket(sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "Server created a websocket");
                // Only at this point does the listener learn that the session is usable.
                eventListener.onSessionCreated();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                // sessionId is cleared so sessionOpen reports false, even though the server
                // created the session.
                sessionId = null;
                eventListener.onError(PhoneErrorType.CREATE_SESSION, s);
            }
        });


    }

    /**
     * activeCallId is left unchanged; the listener's onCallRejected is raised here on success
     * rather than from a server event.
     */
    public void rejectCall(final String callId) {
        apiRequest.rejectCall(callId, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "RejectCall : " + o.toString());
                eventListener.onCallRejected(callId);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.REJECT_CALL, s);
            }
        });
    }

    /**
     * Requires an active call. On success it only logs, and activeCallId stays set until a
     * termination event for that call or deleteSession clears it.
     */
    public void endCall() {
        if (this.activeCallId == null) {
            eventListener.onError(PhoneErrorType.END_CALL, "Unable to end call as no active call is found");

        } else {
            apiRequest.endCall(this.activeCallId, sessionId, accessToken, new SuccessCallback() {
                @Override
                public void onSuccess(Object o) {
                    Log.d(TAG, "EndCall : " + o.toString());
                }
            }, new ErrorCallback() {
                @Override
                public void onError(String s) {
                    // On failure the call id is dropped, so later endCall or getActiveCallId calls
                    // treat the call as over.
                    activeCallId = null;
                    eventListener.onError(PhoneErrorType.END_CALL, s);
                }
            });
        }
    }

    /**
     * Acts on whatever activeCallId holds; onCallCanceled receives the id as read when the reply
     * arrives, and a failure clears it.
     */
    public void cancelCall() {
        apiRequest.cancelCall(this.activeCallId, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "CancelCall : " + o.toString());
                eventListener.onCallCanceled(activeCallId);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {

                activeCallId = null;
                eventListener.onError(PhoneErrorType.CANCEL_CALL, s);
            }
        });
    }

    /**
     * Sends the given SDP for the active call; the hold is reported only through onCallHold, and
     * no call state is stored.
     */
    public void holdCall(String sdp) {
        apiRequest.holdCall(sdp, this.activeCallId, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "HoldCall : " + o.toString());
                eventListener.onCallHold();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.HOLD_CALL, s);
            }
        });
    }

    /**
     * Like holdCall, but on success it reports onCallResumed.
     */
    public void resumeCall(String description) {
        apiRequest.resumeCall(description, this.activeCallId, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "ResumeCall : " + o.toString());
                eventListener.onCallResumed();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.RESUME_CALL, s);
            }
        });
    }

    /**
     * Answers the modification named by modId on the active call; success reports onModAccepted.
     */
    public void acceptModification(String description, String modId) {
        apiRequest.acceptModification(description, this.activeCallId, modId, sessionId, accessToken, new SuccessCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "acceptModification : " + o.toString());
                eventListener.onModAccepted();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String s) {
                eventListener.onError(PhoneErrorType.ACCEPT_MOD, s);
            }
        });
    }


    public String getActiveCallId() {
        return activeCallId;
    }

    /**
     * Created lazily by getSession and shared by every caller.
     */
    private static volatile Session singleton = null;

    /**
     * The method is synchronized, so concurrent first calls still yield a single instance.
     */
    public static synchronized Session getSession() {
        if (singleton == null) {
            singleton = new Session();
        }
        return singleton;
    }

}
