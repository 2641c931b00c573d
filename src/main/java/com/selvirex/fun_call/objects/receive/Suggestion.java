package com.selvirex.fun_call.objects.receive;

import java.io.Serializable;

/**
 * Serializable suggestion with text, an action and its data, plus an isActive flag that starts
 * false.
 */
public class Suggestion implements Serializable{
	private static final long serialVersionUID = 10L;
	/**
	 * Two suggestions are equal when their action strings match, whatever their text or data.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Suggestion) {
			return ((Suggestion) o).action.equals(action);
		}
		return false;
	}
	public String text;
	public String action;
	public String action_data;
	public Boolean isActive = false;
}
