package com.selvirex.fun_call.objects.receive;

import java.util.ArrayList;

/**
 * One page of call-history entries, with credit text and a download credit count that starts at 0.
 */
public class Recordings {
	/**
	 * Non-static inner class; every field, including the dates and times, is a string.
	 */
	public class Recording {
		public String uniqueid;
		public String dialout_name;
		public String dialout_num;
		public String start_date;
		public String answered_time;
		public String rec_purchased;
	}
	public String call_history_credit_text;
	public int download_credit = 0;
	
	public ArrayList<Recording> call_history;
}
