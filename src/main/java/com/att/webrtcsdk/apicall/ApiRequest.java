package com.att.webrtcsdk.apicall;

import android.net.Uri;
import android.util.Log;

import com.att.webrtcsdk.model.OAuthToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/**
 * Wraps the REST calls of the SDK and converts each reply into a SuccessCallback or ErrorCallback.
 * Nothing is returned to the caller directly, and every result arrives through one of the two
 * callbacks.
 */
public class ApiRequest {

    private static final String TAG = ApiRequest.class.getSimpleName();
    private static ApiRequest singleton = null;

    /**
     * Header names are matched case-insensitively, so "location" and "Location" both find the same
     * header. Null-named headers are skipped, and null is returned when no header matches.
     */
    private String getHeaderValue(String name, Response response) {
        for (Header header : response.getHeaders()) {
            if (header.getName() != null && header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * rc sends the call and session endpoints to Constants.getBfURL(), while dhsRc sends token and
     * websocket requests to Constants.getBaseURL().
     */
    private final RestClient rc ;
    private final RestClient dhsRc;

    public ApiRequest()
    {
        rc = new RestClient(Constants.getBfURL());
        // The base URL is read once, here in the constructor. A later Constants.setBaseURL call
        // does not reach a RestClient that already exists, including the one held by the
        // singleton.
        dhsRc = new RestClient(Constants.getBaseURL());
    }
    /**
     * TO get the OAuth Token
     * @param successCallback success callBack with OAuth Token
     * @param errorCallback failure callback with failure message
     */
    public void getOAuthToken( final SdkCallbacks.SuccessCallback successCallback,
                               final SdkCallbacks.ErrorCallback errorCallback) {
        try {
            JSONObject obj = new JSONObject()
                    .put("app_scope", "ACCOUNT_ID")
                    .put("auth_code","");
            // The request goes out on dhsRc, so it is sent to the base URL and not to the call API.
            dhsRc.getApiService().getAccessToken(new TypedString(obj.toString()), new Callback<OAuthToken>() {
                @Override
                public void success(OAuthToken token, Response response) {
                    successCallback.onSuccess(token);
                }

                @Override
                public void failure(RetrofitError error) {
                    errorCallback.onError(error.toString());
                }
            });
        } catch (JSONException e) {
            // If building the JSON fails, the method only logs, and neither callback is invoked.
            Log.wtf(TAG, e.getMessage(), e);
        }
    }

    /**
     * To associate the given userId with OAuth Token
     * @param userId unique idetification to main user when associalte with access token
     * @param accessToken OAuth Token
     * @param successCallback success callback
     * @param errorCallback failure callback with failure message
     */
    public void associateAccessToken(String userId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                                     final SdkCallbacks.ErrorCallback errorCallback) {

        // The PUT is sent with an empty body, and the user id travels only in the path.
        TypedString emptyString = new TypedString("");
        rc.getApiService().associateAccessToken(emptyString, userId, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "" + response.getStatus());
                // The success value is the HTTP status code as an Integer, not the response body.
                successCallback.onSuccess(response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "" + error.getBody(), error);
                errorCallback.onError(error.getMessage());
            }
        });
    }

    /**
     * To create User Session
     * @param accessToken OAuthToken that come from getOAuthToken() Call
     * @param sucCB SuccessCallback that providing after success creating session
     * @param errCB Method to call on error
     */
    public void createSession(String accessToken, final SdkCallbacks.SuccessCallback sucCB, final SdkCallbacks.ErrorCallback errCB) {
        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("session", new JSONObject()
                            .put("mediaType", "dtls-srtp")
                            .put("ice", "true")
                            .put("services", new JSONArray().put("ip_voice_call").put("ip_video_call")));
        } catch (JSONException e) {
            Log.wtf(TAG, e.getMessage(), e);
        }
        // obj stays null only if the JSON build above threw, in which case toString() throws a
        // NullPointerException.
        TypedString bodyStr = new TypedString(obj.toString());

        rc.getApiService().createSession(bodyStr, "Bearer " + accessToken, new Callback<Object>() {

            @Override
            public void success(Object o, Response response) {
                // The session id comes from the last segment of the Location header. For example,
                // ".../sessions/abc123" gives "abc123".
                String location = getHeaderValue("location", response);
                // A missing or non-numeric x-expires header is reported through errCB.
                int expiresIn;
                try {
                    expiresIn = Integer.parseInt(getHeaderValue("x-expires", response));
                } catch (NumberFormatException e) {
                    errCB.onError("Unable to read x-expires header");
                    return;
                }
                if (location == null) {
                    errCB.onError("Unable to find location header");
                    return;
                }
                String sessionId = Uri.parse(location).getLastPathSegment();
                if (sessionId == null) {
                    errCB.onError("Unable to find session id");
                    return;
                }
                try {
                    JSONObject jobj = new JSONObject().put("sessionId", sessionId).put("expiresIn", expiresIn);
                    // On success the callback receives a JSONObject holding "sessionId" and
                    // "expiresIn".
                    sucCB.onSuccess(jobj);
                } catch (JSONException e) {
                    Log.wtf(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errCB.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To Delete User Session
     * @param accessToken OAuthToken that created session
     * @param sessionId sessionId of user that we trying to delete
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void deleteSession(String accessToken, String sessionId, final SdkCallbacks.SuccessCallback successCallback,
                              final SdkCallbacks.ErrorCallback errorCallback) {
        Log.d(TAG, "SessionId : " + sessionId);

        rc.getApiService().deleteSession(sessionId, "Bearer " + accessToken, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        Log.d(TAG, "" + response.getStatus());
                        successCallback.onSuccess(response.getStatus());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "" + error.getMessage());
                        errorCallback.onError(error.getMessage());
                    }
                }

        );
    }

    /**
     * To initiate the Call
     * @param accessToken OAuthToken that created session
     * @param calledParty party to be called
     * @param sdp Offer SDP that generated from the local PC
     * @param sessionId sessionId of user that we using to make call
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void startCall(String accessToken, String calledParty, String sdp, String sessionId, final SdkCallbacks.SuccessCallback successCallback,
                          final SdkCallbacks.ErrorCallback errorCallback) {

        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("call", new JSONObject()
                            .put("calledParty", calledParty)
                            .put("sdp", sdp));
        } catch (JSONException e) {
            Log.wtf(TAG, e.getMessage(), e);
        }
        // As in createSession, obj is null here only after a logged JSON failure.
        TypedString bodyStr = new TypedString(obj.toString());

        rc.getApiService().startCall(sessionId, bodyStr, "Bearer " + accessToken,
                new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {

                        Log.d(TAG, "" + response.getStatus());

                        // The call id is the last path segment of the Location header. Unlike
                        // createSession, a null segment is passed on to the callback unchecked.
                        String location = getHeaderValue("Location", response);
                        if (location == null) {
                            errorCallback.onError("Unable to find location header in response");
                            return;
                        }
                        String callId = Uri.parse(location).getLastPathSegment();
                        Log.d(TAG, "callId: " + callId);
                        successCallback.onSuccess(callId);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "" + error.getMessage());
                        errorCallback.onError(error.getMessage());
                    }
                });
    }

    /**
     * To answer the incoming call
     * @param callId Call Id that to be answered
     * @param sdp PC's generated answerer SDP
     * @param sessionId SessionId using to answer call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void answerCall(String callId, String sdp, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                           final SdkCallbacks.ErrorCallback errorCallback) {

        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("callsMediaModifications", new JSONObject()
                            .put("sdp", sdp));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        TypedString bodyStr = new TypedString(obj.toString());

        rc.getApiService().answerCall(sessionId, callId, bodyStr, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success while answering a call");
                // Answer, reject, end, cancel, hold, resume and accept all report the literal
                // "Success" and never the response data.
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To request a WebSocket for the given session
     * @param sessionId sessionId the WebSocket belongs to
     * @param accessToken OAuthToken that created session
     * @param sucCB success call back
     * @param errCB failure call back
     */
    public void createWebSocket(String sessionId, String accessToken, final SdkCallbacks.SuccessCallback sucCB, final SdkCallbacks.ErrorCallback errCB) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("sessionId", sessionId);
            obj.put("token", accessToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // The session id and token are sent in the JSON body, with no Authorization header, to the
        // base URL behind dhsRc.
        TypedString bodyStr = new TypedString(obj.toString());

        dhsRc.getApiService().webSockets(bodyStr, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                sucCB.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errCB.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To Reject the call
     * @param callId CallId that to be rejected
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void rejectCall(String callId, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                           final SdkCallbacks.ErrorCallback errorCallback) {
        rc.getApiService().rejectCall(sessionId, callId, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success on rejecting a call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To end the call which is in progess
     * @param callId CallId that to be ended
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void endCall(String callId, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                        final SdkCallbacks.ErrorCallback errorCallback) {

        rc.getApiService().endCall(sessionId, callId, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success on end a call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To Cancel the call which is in progess
     * @param callId CallId that to be cancelled
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void cancelCall(String callId, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                           final SdkCallbacks.ErrorCallback errorCallback) {
        rc.getApiService().cancelCall(sessionId, callId, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success on cancel a call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });
    }

    /**
     * To Hold the call which is in progess
     * @param sdp PC's generated offer SDP
     * @param callId CallId that to be held
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void holdCall(String sdp, String callId, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                         final SdkCallbacks.ErrorCallback errorCallback) {
        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("callsMediaModifications", new JSONObject()
                            .put("sdp", sdp)
                            .put("type", "offer"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // Hold and resume send the same body, an SDP offer marked type "offer". Only the
        // x-calls-action header set in ApiService tells them apart.
        TypedString bodyStr = new TypedString(obj.toString());

        rc.getApiService().holdCall(sessionId, callId, bodyStr, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success while Holding a Call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });

    }

    /**
     * To Resume the call which is in progess
     * @param description PC's generated offer SDP
     * @param activeCallId call is which to be resume
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void resumeCall(String description, String activeCallId, String sessionId, String accessToken, final SdkCallbacks.SuccessCallback successCallback,
                           final SdkCallbacks.ErrorCallback errorCallback) {

        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("callsMediaModifications", new JSONObject()
                            .put("sdp", description)
                            .put("type", "offer"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        TypedString bodyStr = new TypedString(obj.toString());

        rc.getApiService().resumeCall(sessionId, activeCallId, bodyStr, "Bearer " + accessToken, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success while Resuming a Call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });
    }


    /**
     * To Accept Modification
     * @param description PC's generated offer SDP
     * @param activeCallId call which the modification belongs to
     * @param modId modification id
     * @param sessionId sessionId of the call
     * @param accessToken OAuthToken that created session
     * @param successCallback success call back
     * @param errorCallback failure call back
     */
    public void acceptModification( String description, String activeCallId, String modId, String sessionId, String accessToken,
                                    final SdkCallbacks.SuccessCallback successCallback,
                                    final SdkCallbacks.ErrorCallback errorCallback) {
        JSONObject obj = null;
        try {
            obj = new JSONObject()
                    .put("callsMediaModifications", new JSONObject()
                            .put("sdp", description)
                            .put("type", "offer"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        TypedString bodyStr = new TypedString(obj.toString());

        // modId is sent as the x-modId header, not in the body.
        rc.getApiService().acceptModification(sessionId, activeCallId, bodyStr, "Bearer " + accessToken,modId, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "Success while Resuming a Call");
                successCallback.onSuccess("Success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, retrofitError.getMessage());
                errorCallback.onError(retrofitError.getMessage());
            }
        });

    }
    /**
     * This lazy singleton has no synchronization, so two threads calling it for the first time can
     * each build their own instance.
     */
    public static ApiRequest getInstance() {
        if (singleton == null) {
            singleton = new ApiRequest();
        }
        return singleton;
    }
}
