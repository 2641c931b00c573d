package com.selvirex.fun_call.objects.receive;

/**
 * Pairs a country name with its code, both kept as strings.
 */
public class CountryCode{
	public String country_name;
	public String country_code;
}
