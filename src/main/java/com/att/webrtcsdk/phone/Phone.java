/*
 * Keeps one shared phone object over a Session and turns the session's events into phone, call,
 * hold and modification state plus listener notifications. The constructor registers a single
 * SessionEventListener with the Session. Each of its handlers updates state under the Phone
 * monitor and posts the listener loop to the Handler, so listeners run on that handler's thread in
 * the order the events were queued. Public commands such as login, dial, hangup, holdCall and
 * resumeCall set a transitional state and forward to the Session. The final state is set only when
 * the matching session event comes back. Hold and resume take two steps: the caller gets a
 * callback and hands the SDP to it, and the callback sends that SDP to the session.
 */
package com.att.webrtcsdk.phone;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.service.WebRTCEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Phone {

    /**
     * LOGGING_IN is set by login and LOGGED_IN by onSessionCreated. LOGGING_OUT is set by logout.
     * LOGGED_OUT is set on session disconnect and on END_SESSION or CREATE_SESSION errors.
     */
    public enum PhoneState { LOGGED_OUT, LOGGING_IN, LOGGED_IN, LOGGING_OUT }
    public enum CallState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
    public enum CallType { NOCALL, INCOMING, OUTGOING }
    /**
     * HOLD follows onCallHold and HELD follows a remote sendonly offer. TWOWAYHOLD means both
     * apply. HOLDING and RESUMING last from holdCall/resumeCall until the session confirms.
     */
    public enum HoldState { NOHOLD, HOLD, HELD, TWOWAYHOLD, HOLDING, RESUMING }
    public enum ModificationState { NOMODIFICATION, INITMODIFICATION, MODIFICATION }

    private static final String TAG = Phone.class.getSimpleName();

    /**
     * Created lazily by getPhone() under the class lock, so at most one instance exists.
     */
    private static volatile Phone singleton = null;
    /**
     * Built with no arguments, so it is bound to the Looper of the thread that first calls
     * getPhone(). Every listener callback and every change to eventListeners runs there.
     */
    private final Handler handler;

    private final Session session;

    /* consolidated object list for updates from session control */
    private final List<PhoneEventListener> eventListeners;
    /**
     * Pending incoming invitations. They are added on onInvitationReceived and removed by answer,
     * rejectCall or onCallDisconnected. They are cleared by logout and onSessionDisconnected.
     */
    private final List<InvitationEvent> invitationEvents;
    private CallState callState;
    private PhoneState phoneState;
    private ModificationState modificationState;
    private HoldState holdState;
    /**
     * The hold state before the latest setHoldState call. onCallHold and onCallResumed read it
     * together with HOLDING/RESUMING to tell whether the remote side was also holding.
     */
    private HoldState previousHoldState;
    private CallType callType;
    private String userId;

    /**
     * A repeated value is dropped, so listeners hear each real change once. The posted loop
     * reports the captured state, not the field, so quick successive changes still arrive in order
     * with their own values.
     */
    private void setCallState(final CallState state) {
        if (callState == state) {
            return;
        }
        callState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PhoneEventListener l : eventListeners) {
                    l.onCallStateChange(state);
                }
            }
        });
    }

    private void setPhoneState(final PhoneState state) {
        if (phoneState == state) {
            return;
        }
        phoneState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PhoneEventListener l : eventListeners) {
                    l.onPhoneStateChange(state);
                }
            }
        });

    }

    /**
     * Unlike setCallState, a repeated value is dropped only while the call is CONNECTED. For
     * example, with the call DISCONNECTED, setHoldState(NOHOLD) on NOHOLD still posts (NOHOLD,
     * NOHOLD) and overwrites previousHoldState.
     */
    private void setHoldState(final HoldState state) {
        if (holdState == state && getCallState() == CallState.CONNECTED) {
            return;
        }
        // A local copy is taken so the posted runnable reports the value from the time of this
        // change. previousHoldState may have moved on by the time the runnable runs.
        final HoldState previousState = holdState;
        previousHoldState = holdState;
        holdState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PhoneEventListener l : eventListeners) {
                    l.onHoldStateChange(state, previousState);
                }
            }
        });
    }

    /**
     * A repeated value is skipped only while CONNECTED, the same rule as setHoldState.
     */
    private void setModificationState(final ModificationState state) {
        if (modificationState == state && getCallState() == CallState.CONNECTED) {
            return;
        }
        modificationState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PhoneEventListener l : eventListeners) {
                    l.onModStateChange(state);
                }
            }
        });
    }


    /**
     * A local reference is needed because inside the anonymous listener "this" is the listener,
     * not the Phone. Only onModTerminated and onModReceived post without first taking the monitor
     * on the session's calling thread.
     */
    private void initSession() {
        final Phone phone = this;
        session.registerEventListener(new SessionEventListener() {
            @Override
            public void onInvitationReceived(final InvitationEvent event) {
                synchronized (phone) {
                    // The invitation is stored before notifying, so getInvitationEvents() already
                    // contains it when listeners run.
                    invitationEvents.add(event);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onInvitationReceived(event);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallConnecting(final MediaType mediaType) {
                synchronized (phone) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallConnecting(mediaType);
                            }
                        }
                    });

                }
            }

            @Override
            public void onModTerminated(final WebRTCEvent event) {
                // Only relays the event; no state changes here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (PhoneEventListener l : eventListeners) {
                            l.onModTerminated(event);
                        }
                    }
                });
            }

            @Override
            public void onModReceived(final WebRTCEvent event) {

                // Runs on the handler thread, so the hold state read and update here are ordered
                // with listener delivery; they take the Phone lock like the other event handlers.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (phone) {
                            // hold/reinvite with sendonly
                            if (event.getSdp().contains("a=sendonly") && getHoldState() == HoldState.NOHOLD) {
                                setHoldState(HoldState.HELD);
                            } else if (event.getSdp().contains("a=sendonly") && getHoldState() == HoldState.HOLD) {
                                setHoldState(HoldState.TWOWAYHOLD);
                            } else if (event.getSdp().contains("a=recvonly") && getHoldState() == HoldState.TWOWAYHOLD) {
                                // hold state stays unchanged
                            } else if (event.getSdp().contains("a=sendrecv") && getHoldState() == HoldState.TWOWAYHOLD) {
                                setHoldState(HoldState.HOLD);
                            } else if (event.getSdp().contains("a=sendrecv") && getHoldState() == HoldState.HELD) {
                                setHoldState(HoldState.NOHOLD);
                            }

                            // Every received modification starts as INITMODIFICATION. It becomes
                            // MODIFICATION when a listener calls
                            // modificationCallback.onSetRemoteSuccess(), and NOMODIFICATION on
                            // onModAccepted.
                            setModificationState(ModificationState.INITMODIFICATION);
                        }

                        // This already runs on the handler thread, so the notifications posted by
                        // setHoldState/setModificationState above are queued behind it. Listeners
                        // therefore see onModReceived before the matching state changes.
                        for (PhoneEventListener l : eventListeners) {
                            l.onModReceived(event, modificationCallback);
                        }
                    }
                });
            }

            @Override
            public void onModAccepted() {
                synchronized (phone) {
                    setModificationState(ModificationState.NOMODIFICATION);
                }
            }

            @Override
            public void onCallHold() {
                synchronized (phone) {
                    // HELD followed by holdCall() means the remote side had already held us, so
                    // confirming our hold gives TWOWAYHOLD. Any other path gives HOLD.
                    if (previousHoldState == HoldState.HELD && holdState == HoldState.HOLDING) {
                        setHoldState(HoldState.TWOWAYHOLD);
                    } else {
                        setHoldState(HoldState.HOLD);
                    }

                }
            }

            @Override
            public void onCallResumed() {
                synchronized (phone) {
                    // TWOWAYHOLD followed by resumeCall() leaves the remote hold in place, so
                    // resuming gives HELD rather than NOHOLD.
                    if (previousHoldState == HoldState.TWOWAYHOLD && holdState == HoldState.RESUMING) {
                        setHoldState(HoldState.HELD);
                    } else {
                        setHoldState(HoldState.NOHOLD);
                    }

                }
            }

            @Override
            public void onError(final PhoneErrorType type, final String error) {
                synchronized (phone) {
                    // END_SESSION drops both call and login, END_CALL only the call, and
                    // CREATE_SESSION (a failed login) only the login. Other types change no state
                    // but are still relayed below.
                    switch (type) {
                        case END_SESSION:
                            setCallState(CallState.DISCONNECTED);
                            setPhoneState(PhoneState.LOGGED_OUT);
                            break;
                        case END_CALL:
                            setCallState(CallState.DISCONNECTED);
                            break;
                        case CREATE_SESSION:
                            setPhoneState(PhoneState.LOGGED_OUT);
                            break;
                        default:
                            break;
                    }
                    // Posted after the setters, so listeners get the state-change callbacks before
                    // onError.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onError(type, error);
                            }
                        }
                    });
                }

            }

            @Override
            public void onSessionCreated() {
                synchronized (phone) {
                    // The LOGGED_IN notification is queued before onSessionReady, so listeners see
                    // the state first.
                    setPhoneState(PhoneState.LOGGED_IN);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onSessionReady();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallCanceled(final String callId) {
                synchronized (phone) {
                    setCallState(CallState.DISCONNECTED);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallCanceled(callId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallConnected(final CallConnectedEvent event) {
                synchronized (phone) {
                    setCallState(CallState.CONNECTED);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallConnected(event);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSessionDisconnected() {
                // Resets login, call, invitations, userId and modification state. Hold state and
                // callType are left as they were.
                synchronized (phone) {
                    setCallState(CallState.DISCONNECTED);
                    setPhoneState(PhoneState.LOGGED_OUT);
                    invitationEvents.clear();
                    userId = "";
                    setModificationState(ModificationState.NOMODIFICATION);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onSessionDisconnected();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallRejected(final String callId) {
                synchronized (phone) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallRejected(callId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallDisconnected(final String callId) {
                synchronized (phone) {
                    // Removes nothing when no stored invitation has this id.
                    invitationEvents.remove(getInvitationEvent(callId));
                    // State is reset only once the session reports no active call. While another
                    // call is still active, the CONNECTED, hold and modification states are kept.
                    if (session.getActiveCallId() == null) {
                        setCallState(CallState.DISCONNECTED);
                        setHoldState(HoldState.NOHOLD);
                        setModificationState(ModificationState.NOMODIFICATION);
                        callType = CallType.NOCALL;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallDisconnected(callId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCallUserNotFound() {
                synchronized (phone) {
                    setCallState(CallState.DISCONNECTED);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PhoneEventListener l : eventListeners) {
                                l.onCallUserNotFound();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Each setter below starts from a null field, so each posts a notification. Listeners can only
     * be added by runnables posted later, so these initial notifications reach none.
     */
    private Phone() {
        handler = new Handler();
        session = Session.getSession();
        initSession();
        eventListeners = new ArrayList<>();
        invitationEvents = new ArrayList<>();

        setCallState(CallState.DISCONNECTED);
        setPhoneState(PhoneState.LOGGED_OUT);
        setHoldState(HoldState.NOHOLD);
        setModificationState(ModificationState.NOMODIFICATION);
        callType = CallType.NOCALL;
    }

    /**
     * The add is posted rather than done here, so the list is touched only on the handler thread.
     * The new listener misses notifications queued before this call.
     */
    public synchronized void registerEventListener(final PhoneEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventListeners.add(listener);
            }
        });
    }

    public synchronized void removeEventListener(final PhoneEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventListeners.remove(listener);
            }
        });
    }

    /**
     * The userId is kept locally before forwarding. Success or failure is reported only through
     * the given callbacks.
     */
    public synchronized void associateAccessToken(
            String userId,
            String accessToken,
            PhoneCallbacks.SuccessCallback successCallback,
            PhoneCallbacks.ErrorCallback errorCallback) {

        this.userId = userId;
        session.associateAccessToken(userId, accessToken, successCallback, errorCallback);
    }

    /**
     * If the phone is not LOGGED_OUT, no session call is made. Instead a CREATE_SESSION error is
     * posted to listeners. Otherwise the phone moves to LOGGING_IN until onSessionCreated or an
     * error.
     */
    public synchronized void login(final String accessToken) {
        if (getPhoneState() != PhoneState.LOGGED_OUT) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Unable to log in as phone is not logged out");
                    for (PhoneEventListener l : eventListeners) {
                        l.onError(PhoneErrorType.CREATE_SESSION, "Unable to log in as phone is not logged out");
                    }
                }
            });
        } else {
            session.createSession(accessToken);
            // UI is informed again when session created.
            setPhoneState(PhoneState.LOGGING_IN);
        }
    }

    public boolean loggedIn() {
        return getPhoneState() == PhoneState.LOGGED_IN;
    }

    /**
     * Only acts from LOGGED_IN. A connected call moves to DISCONNECTING. LOGGED_OUT comes later
     * with onSessionDisconnected or an END_SESSION error, while invitations are dropped at once.
     */
    public synchronized void logout() {
        if (getPhoneState() != PhoneState.LOGGED_IN) {
            Log.w(TAG, "logout() called when phone is not logged in");
            return;
        }
        if (getCallState() == CallState.CONNECTED) {
            setCallState(CallState.DISCONNECTING);
        }
        setPhoneState(PhoneState.LOGGING_OUT);
        session.deleteSession();
        invitationEvents.clear();
    }

    /**
     * No login or call-state check is made here. CONNECTED is set only when onCallConnected
     * arrives.
     */
    public synchronized void dial(final String calledParty, String sdp) {
        setCallState(CallState.CONNECTING);
        callType = CallType.OUTGOING;
        session.startCall(calledParty, sdp);
    }

    /**
     * The call is answered through the session even when no stored invitation matches; that case
     * is only logged.
     */
    public synchronized void answer(String callId, String sdp) {
        InvitationEvent foundEvent = getInvitationEvent(callId);
        if (foundEvent == null) {
            Log.w(TAG, "Attempting to answer " + callId + " that does not exist.");
        } else {
            invitationEvents.remove(foundEvent);
        }
        callType = CallType.INCOMING;
        session.answerCall(callId, sdp);
    }

    public synchronized void rejectCall(String callId) {
        InvitationEvent foundEvent = getInvitationEvent(callId);
        if (foundEvent == null) {
            Log.w(TAG, "Attempting to reject " + callId + " that does not exist.");
        } else {
            invitationEvents.remove(foundEvent);
        }
        session.rejectCall(callId);
    }

    /**
     * Not synchronized itself; the lock is taken by the rejectCall(String) it delegates to.
     */
    public void rejectCall(InvitationEvent invitationEvent) {
        if (invitationEvent == null) {
            Log.e(TAG, "Ignoring null invitationEvent parameter");
            return;
        }
        this.rejectCall(invitationEvent.getCallId());
    }

    public synchronized void cancel() {
        session.cancelCall();
    }

    public boolean isConnected() {
        return getCallState() == CallState.CONNECTED;
    }


    /**
     * One shared instance, handed to every listener in onModReceived. Calling onSetRemoteSuccess()
     * moves the modification state to MODIFICATION.
     */
    private final PhoneCallbacks.ModificationCallback modificationCallback = new PhoneCallbacks.ModificationCallback() {
        @Override
        public void onSetRemoteSuccess() {
            synchronized (Phone.this) {
                setModificationState(ModificationState.MODIFICATION);
            }
        }
    };

    private final PhoneCallbacks.HoldCallback holdCallback = new PhoneCallbacks.HoldCallback() {
        @Override
        public void onSdpReady(String sdp) {
            synchronized (Phone.this) {
                session.holdCall(sdp);
            }
        }
    };

    /**
     * Sets HOLDING, which also records the prior state in previousHoldState for onCallHold. The
     * caller then passes the hold SDP to the returned callback, which sends it to the session.
     */
    public synchronized PhoneCallbacks.HoldCallback holdCall() {
        setHoldState(HoldState.HOLDING);
        return holdCallback;
    }

    private final PhoneCallbacks.ResumeCallback resumeCallback = new PhoneCallbacks.ResumeCallback() {
        @Override
        public void onSdpReady(String sdp) {
            synchronized (Phone.this) {
                session.resumeCall(sdp);
            }
        }
    };

    /**
     * Sets RESUMING and records the prior state. The resume SDP given to the returned callback
     * goes to session.resumeCall.
     */
    public synchronized PhoneCallbacks.ResumeCallback resumeCall() {
        setHoldState(HoldState.RESUMING);
        return resumeCallback;
    }

    /**
     * Does not change the modification state; NOMODIFICATION is set when the session reports
     * onModAccepted.
     */
    public void acceptModification(String description, String modId) {
        session.acceptModification(description, modId);
    }

    /**
     * DISCONNECTED follows only once onCallDisconnected finds no active call left.
     */
    public synchronized void hangup() {
        setCallState(CallState.DISCONNECTING);
        session.endCall();
    }

    /**
     * Callers hold the monitor. The scan is linear and returns the first invitation whose id
     * equals callId, or null when none matches.
     */
    private InvitationEvent getInvitationEvent(String callId) {
        for (InvitationEvent event : invitationEvents) {
            if (event.getCallId().equals(callId)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while invitations change.
     */
    public synchronized InvitationEvent[] getInvitationEvents() {
        return invitationEvents.toArray(new InvitationEvent[0]);
    }

    /**
     * Arrays.asList gives a fixed-size view of the copy, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<InvitationEvent> getInvitationEventsAsList() {
        return Arrays.asList(getInvitationEvents());
    }


    public synchronized PhoneState getPhoneState() {
        return phoneState;
    }

    public synchronized HoldState getHoldState() { return  holdState; }

    public synchronized ModificationState getModState() { return modificationState; }


    public synchronized boolean sessionOpen() {
        return session.sessionOpen();
    }

    public synchronized String getUserId() {
        return this.userId;
    }

    public synchronized String getAccessToken() {
        return session.getAccessToken();
    }

    public synchronized String getSessionId() {
        return session.getSessionId();
    }

    public synchronized CallState getCallState() {
        return callState;
    }


    public synchronized CallType getCallType() {
        return callType;
    }


    /**
     * Runs the code on the listener thread, after any notifications already queued.
     */
    public void post(Runnable runnable) {
        this.handler.post(runnable);
    }

    /**
     * The class lock makes creation happen once. The thread of the first call decides which Looper
     * the handler uses.
     */
    public synchronized static Phone getPhone() {
        if (singleton == null) {
            singleton = new Phone();
        }
        return singleton;
    }

    /**
     * Same as getPhone(); the context is ignored.
     */
    public static Phone getPhone(Context context) {
        return getPhone();
    }
}
