/*
 * Serializable description of a dialog: title, message, the two button labels, whether it can be
 * cancelled, and a list of integer permission codes.
 */
package com.selvirex.fun_call.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Popup implements Serializable {
	public Popup() {
		
	}

	private static final long serialVersionUID = 1L;
	
	public String titleText;
	public String messageText;
	public String declineButtonText;
	public String approveButtonText;
	public boolean cancelable;
	public ArrayList<Integer> permissions;
}
