package com.selvirex.fun_call.objects.send;

/**
 * Request that links an email and a device to a push token.
 */
public class JsonSendPushToken {
	public JsonSendPushToken() {}
	public String email;
	public String token;
	public String device;
}
