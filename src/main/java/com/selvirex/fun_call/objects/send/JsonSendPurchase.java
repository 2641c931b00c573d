package com.selvirex.fun_call.objects.send;

/**
 * Request with an email, a signature and the order as JSON text.
 */
public class JsonSendPurchase{
	public JsonSendPurchase() {}
	public String email;
	public String signature;
	public String order_json;
	

}
