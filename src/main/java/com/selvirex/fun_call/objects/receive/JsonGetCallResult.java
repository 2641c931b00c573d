package com.selvirex.fun_call.objects.receive;

/**
 * Reply to a call request: a status, display text, a return number and the maximum call time as an
 * int.
 */
public class JsonGetCallResult {
	public String status;
	public String display_text;
	public String return_number;
	public int max_call_time;
}
