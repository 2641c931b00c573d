package com.selvirex.fun_call.objects.send;

/**
 * Request with account, device, country and version details; its flags are strings and api_counter
 * is an int.
 */
public class JsonSendCallerInfo {
	public JsonSendCallerInfo() {}
	public String email;
	public String callerid_type;
	public String device;
	public String country;
	public String app_version;
	public String allow_push_noti;
	public String recording_allowed;
	public int api_counter;
}
