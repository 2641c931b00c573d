package com.selvirex.fun_call.objects.send;

/**
 * Request for a user's records, with an offset_uniqueid value.
 */
public class JsonGetRecords {
	public JsonGetRecords() {}
	public String user_id;
	public String offset_uniqueid;
	
}
