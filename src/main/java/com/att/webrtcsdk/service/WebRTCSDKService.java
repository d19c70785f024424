/*
 * An Android service that keeps the event websocket alive for the logged-in phone. onCreate builds
 * the socket wrapper and registers a phone listener, and onStartCommand with a non-null intent
 * connects. When the socket opens, the service posts OpenEvent and sends the polling request with
 * the phone's token and session id; every parsed event is reposted on the default EventBus. A
 * close with no recorded error stops the service. An error records errorEvent and disconnects, and
 * the service keeps running until the phone reports LOGGED_IN, which clears the error and
 * reconnects. Logging out disconnects the socket, and the close that follows stops the service
 * unless an error was recorded.
 */
package com.att.webrtcsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.att.webrtcsdk.apicall.Constants;
import com.att.webrtcsdk.phone.Phone;
import com.att.webrtcsdk.phone.PhoneEventAdapter;
import com.att.webrtcsdk.phone.PhoneEventListener;

import de.greenrobot.event.EventBus;
import de.tavendo.autobahn.WebSocketException;

public class WebRTCSDKService extends Service {

    private final static String TAG = WebRTCSDKService.class.getSimpleName();

    private Phone phone;
    /**
     * Guards stopWebRTCService so teardown runs once per service instance; onCreate resets it.
     */
    private volatile boolean stopSelfCalled;
    private WebRTCServiceAsync webRTCServiceAsync;
    private PhoneEventListener eventListener;
    /**
     * Non-null when the last disconnect came from an error. It both keeps the service alive on
     * close and triggers the reconnect at login.
     */
    private volatile ErrorEvent errorEvent;

    /**
     * Disconnects if still connected, leaves the foreground state (removing its notification),
     * then stops the service.
     */
    private void stopWebRTCService() {
        if (stopSelfCalled) {
            return;
        }
        stopSelfCalled = true;
        if (webRTCServiceAsync.isConnected()) {
            webRTCServiceAsync.disconnect();
        }
        stopForeground(true );
        this.stopSelf();
    }

    private void attemptStartPolling() {
        // If we are not connected to the server, connect.
        if (!webRTCServiceAsync.isConnected()) {
            Log.d(TAG, "Attempting to establish a websocket");

            try {
                webRTCServiceAsync.connect();
                // The socket handler is shared across connect attempts, so clearing first makes
                // sure each socket callback reaches only one service listener.
                webRTCServiceAsync.clearListeners();
                webRTCServiceAsync.addListener(new WebRTCListener() {
                    @Override
                    public void onEvent(WebRTCEvent event) {
                        // Propagate event
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onOpen() {
                        // Post an event to the bus signalling that we are ready.

                        EventBus.getDefault().post(new OpenEvent());

                        // The token and session id are read from the phone when the socket opens,
                        // not when the connect was started.
                        String at = phone.getAccessToken();
                        String sid = phone.getSessionId();
                        webRTCServiceAsync.startPolling(at, sid);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        Log.d(TAG, "onClose(): code:" + code + " reason:" + reason );
                        CloseEvent closeEvent = new CloseEvent(code, reason);
                        EventBus.getDefault().post(closeEvent);

                        // onError sets errorEvent before it disconnects, so a close caused by an
                        // error keeps the service running for a later reconnect.
                        if (errorEvent == null) {
                            // Normal close.  Go ahead and stop the service.
                            stopWebRTCService();

                        }

                    }

                    @Override
                    public void onError(String s) {
                        // Recorded before the disconnect so that the resulting onClose sees it.
                        errorEvent = new ErrorEvent(s);
                        webRTCServiceAsync.disconnect();
                    }
                });

            } catch (WebSocketException e) {
                // If the connect cannot even start, subscribers get an ErrorEvent and the service
                // stops.
                Log.e(TAG, "Unable to connect");
                EventBus.getDefault().post(new ErrorEvent(e.getMessage()));
                stopWebRTCService();
            }

        } else { // Already established
            Log.d(TAG, "Websocket already established.");
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopSelfCalled = false;
        Log.d(TAG, "onCreate() called");

        webRTCServiceAsync = new WebRTCServiceAsync(Constants.getSocketUrl());


        // Setting up the phone listener
        eventListener = new PhoneEventAdapter() {
            @Override
            public void onPhoneStateChange(Phone.PhoneState phoneState) {
                // The close that follows this disconnect stops the service unless an error is
                // recorded.
                if (phoneState == Phone.PhoneState.LOGGING_OUT) {
                    if (webRTCServiceAsync.isConnected()) {
                        webRTCServiceAsync.disconnect();
                    }
                } else if (errorEvent != null && phoneState == Phone.PhoneState.LOGGED_IN) {
                    errorEvent = null;
                    attemptStartPolling();
                }
            }
        };

        phone = Phone.getPhone(getApplicationContext());
        phone.registerEventListener(eventListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand() called");

        // A null intent starts nothing.
        if (null != intent) {
            attemptStartPolling();

        }
        // The system will not recreate this service on its own if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // Unregisters from the phone so its state changes no longer reach this destroyed service.
        phone.removeEventListener(eventListener);
        super.onDestroy();
    }
}
