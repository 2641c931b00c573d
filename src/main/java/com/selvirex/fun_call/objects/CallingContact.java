/*
 * Serializable holder for a phone number, a display name and an image Uri.
 */
package com.selvirex.fun_call.objects;

import android.net.Uri;

import java.io.Serializable;

public class CallingContact implements Serializable{
	static final long serialVersionUID = 101L;
	public String phone;
	public String name;
	public Uri image;
}
