package com.selvirex.fun_call.objects.send;

/**
 * Call request: the number and country to dial, the starting pitch, the device, the user's
 * country, an email, and whether to record the call.
 */
public class JsonSendCallParams {
	public JsonSendCallParams() {}

	public String dial_number;
	public String dial_country;
	public String starting_pitch;
	public String device;
	public String user_country;
	public String email;
	public boolean record_call;
}
