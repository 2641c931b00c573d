/*
 * Contact entry with name, number, photo Uri and favorite flag; the UI flags selected and
 * displayed start false.
 */
package com.selvirex.fun_call.objects;

import android.net.Uri;

import java.util.Objects;

public class Contact{
	public Contact(String name,String number,Uri image,Boolean isFavorite) {
		this.name = name;
		this.phone_number = number;
		this.photo_uri = image;
		this.isFavorite = isFavorite;
	}
	public String name;
	public String phone_number;
	public Uri photo_uri;
	public Boolean selected = false;
	public Boolean displayed = false;
	public Boolean isFavorite;
	
	
	/**
	 * Equality and the hash use only phone_number, so entries with the same number match even if
	 * their names differ, and two null numbers match each other.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Contact && Objects.equals(((Contact)o).phone_number, phone_number);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(phone_number);
	}
}
