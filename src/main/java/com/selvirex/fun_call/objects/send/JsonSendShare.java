package com.selvirex.fun_call.objects.send;

/**
 * Request with an email and a share type string.
 */
public class JsonSendShare {
	public String email;
	public String type;
}
