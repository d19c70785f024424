/*
 * Receives WebSocket lifecycle and WebRTC signalling events from the default EventBus and forwards
 * them to one registered EventHandlerListener. The lazily created singleton registers an inner
 * Subscriber when it is constructed. WebRTC events are mapped by their state text to API_EVENT and
 * then to listener callbacks, and open and close events also update the websocketOpen flag. A
 * listener must be registered before any event arrives, since every callback calls eventListener
 * directly.
 */
package com.att.webrtcsdk.phone;

import android.util.Log;

import com.att.webrtcsdk.service.CloseEvent;
import com.att.webrtcsdk.service.ErrorEvent;
import com.att.webrtcsdk.service.OpenEvent;
import com.att.webrtcsdk.service.WebRTCEvent;

import de.greenrobot.event.EventBus;

/**
 * Acts as the event handler, connecting the Phone service to listener events.  Singleton
 */
public class EventHandler {
    /**
     * State strings carried by incoming WebRTC events, each matched by exact, case-sensitive text.
     */
    private enum API_EVENT {

        INVITATION_RECEIVED("invitation-received"),
        SESSION_OPEN("session-open"),
        SESSION_MODIFIED("session-modified"),
        SESSION_TERMINATED("session-terminated"),
        MODIFICATION_RECEIVED("mod-received"),
        MODIFICATION_TERMINATED("mod-terminated"),
        MOVE_TERMINATED("move-terminated"),
        TRANSFER_INITIATED("transfer-initiated"),
        TRANSFER_TERMINATED("transfer-terminated");


        private final String text;


        API_EVENT(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Looks up the event whose text matches the given value.
         */
        public static API_EVENT fromString(String text) throws IllegalArgumentException {
            if (text != null) {
                for (API_EVENT apiEvent : API_EVENT.values()) {
                    if (text.equals(apiEvent.toString())) {
                        return apiEvent;
                    }
                }
            }
            // Null or unlisted text reaches this throw, so publishEvents never gets to its switch
            // for such states.
            throw new IllegalArgumentException("value: " + text + " is not valid.");
        }
    }
    private static final String TAG = EventHandler.class.getSimpleName();
    private static volatile EventHandler singleton = null;
    /**
     * False until the first OpenEvent; afterwards it reflects whichever of open or close arrived
     * last.
     */
    private boolean websocketOpen;
    private EventHandlerListener eventListener;

    private void publishEvents(WebRTCEvent webrtcEvent){
        Log.d(TAG,"Obtained WebRTC Event: "+webrtcEvent.getState());
        // An unrecognized state throws IllegalArgumentException here, before any listener is
        // called.
        API_EVENT event=API_EVENT.fromString(webrtcEvent.getState());
        // Only invitations and session-open are turned into dedicated event objects; modification
        // and termination events pass the raw WebRTCEvent, and move and transfer states fall
        // through to default and are dropped.
        switch (event){
            case INVITATION_RECEIVED:
                // InvitationEvent derives the call's media type from this SDP.
                InvitationEvent invitationEvent=new InvitationEvent(webrtcEvent.getFrom(),webrtcEvent.getCallId(),webrtcEvent.getSdp());
                eventListener.onInvitationReceived(invitationEvent);
                break;
            case SESSION_OPEN:
                CallConnectedEvent callConnectedEvent = new CallConnectedEvent(webrtcEvent.getCallId(),webrtcEvent.getSdp());
                eventListener.onCallConnected(callConnectedEvent);
                break;
            case SESSION_MODIFIED:
                // Logged and dropped; the listener is not informed of the modification.
                Log.e(TAG, "Session Modification not currently supported");
                break;
            case MODIFICATION_RECEIVED:
                eventListener.onModReceived(webrtcEvent);
                break;
            case MODIFICATION_TERMINATED:
                eventListener.onModTerminated(webrtcEvent);
                break;
            case SESSION_TERMINATED:
                eventListener.onSessionTerminated(webrtcEvent);
                break;
            default:
                break;
        }


    }

    /**
     * Registers a subscriber on the default EventBus, which dispatches by the parameter type of
     * each onEvent method.
     */
    private EventHandler(){
        // subscribe to phone events
        EventBus.getDefault().register(new Subscriber());
    }

    /**
     * Public, so that EventBus can invoke its onEvent methods.
     */
    public class Subscriber {

            /**
             * Marked unused because EventBus calls these methods by reflection, choosing among
             * them by parameter type.
             */
            @SuppressWarnings("unused")
            public void onEvent(WebRTCEvent event) {
                Log.d(TAG,"Events Received from Channel "+event);
                publishEvents(event);
            }

            @SuppressWarnings("unused")
            public void onEvent(CloseEvent event) {
                // The flag is set before notifying, so isWebsocketOpen already returns false
                // inside onClose.
                EventHandler.this.websocketOpen = false;
                EventHandler.this.eventListener.onClose();
            }

            @SuppressWarnings("unused")
            public void onEvent(ErrorEvent event) {
                EventHandler.this.eventListener.onError(event.getError());
            }

            @SuppressWarnings("unused")
            public void onEvent(OpenEvent event) {
                // The flag is set before notifying, so the listener can rely on isWebsocketOpen
                // being true inside onOpen.
                EventHandler.this.websocketOpen = true;
                EventHandler.this.eventListener.onOpen();
            }
    }

    /**
     * Replaces any earlier listener; only the most recent one receives events.
     */
    public void registerEventListener(EventHandlerListener handlerListener) {
        this.eventListener=handlerListener;
    }


    /**
     * Synchronized lazy creation means the constructor, and with it the EventBus registration,
     * runs once per process.
     */
    public static synchronized EventHandler getInstance() {
        if (singleton == null) {
            singleton = new EventHandler();
        }

        return singleton;
    }

    public boolean isWebsocketOpen() {
        return websocketOpen;
    }
}
