/*
 * Plain holder that pairs a sound id with its text.
 */
package com.selvirex.fun_call.objects;

public class InCallSounds{
	public String id;
	public String text;
	public InCallSounds() {
		
	}
}
