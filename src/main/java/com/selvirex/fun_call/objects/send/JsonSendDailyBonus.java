package com.selvirex.fun_call.objects.send;

/**
 * Request with an email and whether a push should be sent.
 */
public class JsonSendDailyBonus {
	public String email;
	public boolean send_push;
}
