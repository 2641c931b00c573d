package com.selvirex.fun_call.objects.send;

/**
 * Request that pairs an email with an advertiser id.
 */
public class JsonSendAdvertiserId {
	public JsonSendAdvertiserId() {
		
	}
	public String email;
	public String advertiser_id;
}
