package com.selvirex.fun_call.objects.receive;

/**
 * Wraps an array of CountryCode entries; the field keeps the spelling coutries_codes.
 */
public class CountrysCodes{
	public CountryCode[] coutries_codes;
}
