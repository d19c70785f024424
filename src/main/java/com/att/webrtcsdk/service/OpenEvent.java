/*
 * Empty marker posted on the EventBus when the websocket opens.
 */
package com.att.webrtcsdk.service;

public class OpenEvent {
}
