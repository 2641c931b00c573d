/*
 * Serializable reply with account details: status and error text, price and credit counts,
 * caller-id registration, message suggestions, purchase options, offers, VoIP extensions, in-call
 * sounds and ad settings.
 */
package com.selvirex.fun_call.objects.receive;

import com.selvirex.fun_call.objects.InCallSounds;

import java.io.Serializable;
import java.util.ArrayList;

public class JsonGetCallerInfo implements Serializable{
	/**
	 * The inner classes are non-static, so each instance keeps a reference to an enclosing
	 * JsonGetCallerInfo; they implement Serializable so the whole tree can be serialized together.
	 */
	public class Advertiser implements Serializable{
		private static final long serialVersionUID = 997L;
		public String advertiser;
	}
	/**
	 * This is separate from the top-level receive.AdsControl class; inside this file the name
	 * resolves to this inner class, which is the type of ads_control.
	 */
	public class AdsControl implements Serializable{
		private static final long serialVersionUID = 998L;
		public Advertiser after_call;
		public Advertiser after_daily_bonus;
		public Advertiser after_demo_call;
	}
	public class Offer implements Serializable{
		private static final long serialVersionUID = 999L;
		public String name;
		public String image_url;
		public String type;
		public String reward;
		public String action;
	}
	public class registerCallerId implements Serializable{
		private static final long serialVersionUID = 9L;
		public boolean enabled;
		public String user_number;
		public String clid_type;
		public String register_price;
	}
	public JsonGetCallerInfo() {}
	private static final long serialVersionUID = 8L;
	public String status;
	public String error_msg;
	public String txt_price;
	public String set_userid;
	public String force_app_update;
	public String advertiser_id;
	/**
	 * The counters are primitive ints, so they are 0 until set.
	 */
	public int recording_credit;
	public int total_answer_calls;
	public int credit;
	public registerCallerId register_callerid;
	public ArrayList<Suggestion>  message_list;
	public ArrayList<String>  purchase_options;
	public ArrayList<Offer>  offers;
	public ArrayList<VoipExtension>  voip_exten;
	public ArrayList<InCallSounds>  incall_sounds;
	public AdsControl ads_control;
	/**
	 * This is a Boolean object, not a primitive, so it stays null until set, and unboxing it while
	 * null throws.
	 */
	public Boolean resend_token;
}
