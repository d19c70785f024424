/*
 * Kinds of failure passed to onError; only some change Phone state.
 */
package com.att.webrtcsdk.phone;

public enum PhoneErrorType {
    CREATE_SESSION, ANSWER_CALL, START_CALL, REJECT_CALL, END_CALL, END_SESSION,
    CANCEL_CALL, WEBSOCKET, HOLD_CALL, RESUME_CALL, ACCEPT_MOD, GET_EVENTS
}
