package com.selvirex.fun_call.objects.receive;

/**
 * Holds a sku with its price and decription text, all kept as strings.
 */
public class Billing{
	public String sku;
	public String price;
	public String decription;
}
