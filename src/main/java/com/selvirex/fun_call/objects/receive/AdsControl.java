/*
 * Holds five string values: ow_after_call1 to ow_after_call3, ow_enter and ow_exit. It has no
 * logic.
 */
package com.selvirex.fun_call.objects.receive;

public class AdsControl{
	public String ow_after_call1;
	public String ow_after_call2;
	public String ow_after_call3;
	public String ow_enter;
	public String ow_exit;
}
