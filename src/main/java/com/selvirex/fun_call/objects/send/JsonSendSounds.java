package com.selvirex.fun_call.objects.send;

/**
 * Request with an email, a pitch setting and a sound id.
 */
public class JsonSendSounds{
	public JsonSendSounds() {}
	public String email;
	public String set_pitch;
	public String sound_id;
}
