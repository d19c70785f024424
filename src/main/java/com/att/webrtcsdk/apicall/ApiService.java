/*
 * Declares the REST endpoints as a Retrofit interface. Each method is asynchronous, returns void
 * and reports through its final Callback, and each sends a fixed JSON Content-Type header.
 * ApiRequest reaches it through a RestClient's getApiService(). Token and websocket calls use the
 * client built on the base URL, and all others use the call API URL, so every path here is
 * relative to that client's root.
 */
package com.att.webrtcsdk.apicall;

import com.att.webrtcsdk.model.OAuthToken;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedString;

/**
 * Create a Rest API Service Object of retofit which works as a facade
 * of REST Interface things happens inside retrofit
 * such as
 * 1.seriallization
 * 2.callbacks from async method
 */
public interface ApiService {

    /**
     * Requests an OAuth token.
     *
     * @param obj JSON body string
     */
    @Headers({"Content-Type:application/json"})
    @POST("/tokens")
    void getAccessToken(@Body TypedString obj, Callback<OAuthToken> resp);


    /**
     * ApiRequest sends an empty body here; the user id fills the path and the bearer token goes in
     * the Authorization header.
     */
    @Headers({"Content-Type:application/json"})
    @PUT("/userIds/{userId}")
    void associateAccessToken(@Body TypedString obj, @Path("userId") String userId, @Header("Authorization") String apiToken, Callback<Object> val
    );


    /**
     * ApiRequest ignores the response body; it takes the session id from the last path segment of
     * the Location header and the lifetime from x-expires.
     */
    @Headers({"Content-Type:application/json"})
    @POST("/sessions")
    void createSession(@Body TypedString obj, @Header("Authorization") String oAuthToken, Callback<Object> val
    );

    @Headers({"Content-Type:application/json"})
    @DELETE("/sessions/{sessionId}")
    void deleteSession(@Path("sessionId") String sessionId, @Header("Authorization") String oAuthToken, Callback<Object> val
    );

    /**
     * The new call id comes back only in the Location header, as its last path segment.
     */
    @Headers({"Content-Type:application/json"})
    @POST("/sessions/{sessionId}/calls")
    void startCall(@Path("sessionId") String sessionId, @Body TypedString obj,
                   @Header("Authorization") String oAuthToken, Callback<Object> val);

    /**
     * Carries no Authorization header; the session id and token travel in the JSON body instead.
     */
    @Headers({"Content-Type:application/json"})
    @POST("/websocket")
    void webSockets(@Body TypedString obj, Callback<Object> val);

    /**
     * Answer, hold, resume and accept-modification all PUT to this same path; only the
     * x-calls-action header tells the server which action is meant.
     */
    @Headers({"Content-Type:application/json", "x-calls-action:call-answer"})
    @PUT("/sessions/{sessionId}/calls/{callId}")
    void answerCall(@Path("sessionId") String sessionId, @Path("callId") String callId, @Body TypedString obj,
                    @Header("Authorization") String oAuthToken, Callback<Object> val);

    /**
     * Reject, end and cancel share this DELETE path and differ only in x-delete-reason.
     */
    @Headers({"Content-Type:application/json", "x-delete-reason:reject"})
    @DELETE("/sessions/{sessionId}/calls/{callId}")
    void rejectCall(@Path("sessionId") String sessionId, @Path("callId") String callId,
                    @Header("Authorization") String oAuthToken, Callback<Object> val);

    @Headers({"Content-Type:application/json", "x-delete-reason:terminate"})
    @DELETE("/sessions/{sessionId}/calls/{callId}")
    void endCall(@Path("sessionId") String sessionId, @Path("callId") String callId,
                 @Header("Authorization") String oAuthToken, Callback<Object> val);


    @Headers({"Content-Type:application/json", "x-delete-reason:cancel"})
    @DELETE("/sessions/{sessionId}/calls/{callId}")
    void cancelCall(@Path("sessionId") String sessionId, @Path("callId") String callId,
                    @Header("Authorization") String oAuthToken, Callback<Object> val);

    @Headers({"Content-Type:application/json", "x-calls-action:initiate-call-hold"})
    @PUT("/sessions/{sessionId}/calls/{callId}")
    void holdCall(@Path("sessionId") String sessionId, @Path("callId") String callId, @Body TypedString obj,
                  @Header("Authorization") String oAuthToken, Callback<Object> val);

    @Headers({"Content-Type:application/json", "x-calls-action:initiate-call-resume"})
    @PUT("/sessions/{sessionId}/calls/{callId}")
    void resumeCall(@Path("sessionId") String sessionId, @Path("callId") String callId, @Body TypedString obj,
                    @Header("Authorization") String oAuthToken, Callback<Object> val);

    /**
     * The modification id goes in an x-modId header, not in the path or the body.
     */
    @Headers({"Content-Type:application/json", "x-calls-action:accept-call-mod"})
    @PUT("/sessions/{sessionId}/calls/{callId}")
    void acceptModification(@Path("sessionId") String sessionId, @Path("callId") String callId, @Body TypedString obj,
                            @Header("Authorization") String oAuthToken, @Header("x-modId") String modId,
                            Callback<Object> val);
}
