package com.selvirex.fun_call.objects.receive;

/**
 * Minimal reply with a status string and text to display.
 */
public class JsonReceiveBase {
	public String status;
	public String display_text;
	public JsonReceiveBase() {
		
	}
}
