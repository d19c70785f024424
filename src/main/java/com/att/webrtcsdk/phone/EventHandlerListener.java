/*
 * Callbacks EventHandler invokes: invitations and connections arrive as built objects,
 * terminations and modifications as the raw WebRTCEvent, plus WebSocket open, close and error.
 */
package com.att.webrtcsdk.phone;

import com.att.webrtcsdk.service.WebRTCEvent;

/**
 * This is the EventHandler Listener that publishes events
 */
 public interface EventHandlerListener {

     void onInvitationReceived(InvitationEvent invitationEvent);
     void onCallConnected(CallConnectedEvent callConnectedEvent);
      void onSessionTerminated(WebRTCEvent event);
      void onModReceived(WebRTCEvent event);
      void onModTerminated(WebRTCEvent event);
     void onError(String error);
     void onOpen();
     void onClose();


}
