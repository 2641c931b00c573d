package com.selvirex.fun_call.objects.send;

/**
 * Request that names a user id and the uniqueid of the record to delete.
 */
public class JsonDeleteRecord {
	public String user_id;
	public String uniqueid;
}
