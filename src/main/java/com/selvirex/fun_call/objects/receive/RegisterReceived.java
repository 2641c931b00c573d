package com.selvirex.fun_call.objects.receive;

/**
 * Registration reply with a status, display text and a user number.
 */
public class RegisterReceived {

	/**
	 * These constants name the three status values that status is compared against.
	 */
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_REGISTER_SUCCESS = "register_success";
	public static final String STATUS_CREATE_SUCCESS = "create_success";
	public String status;
	public String display_text;
	public String user_number;
}
