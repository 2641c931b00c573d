package com.selvirex.fun_call.objects.send;

/**
 * Request with an email, a number, a country and a register code.
 */
public class JsonRegisterCode {
	public String email;
	public String number;
	public String country;
	public String register_code;
}
