// A stand-in for the IAX2 engine, which cannot be had here: a bound service whose binder dials and
// hangs up one call at a time. The far end answers after a ringing delay worked out from the number
// dialled; no network traffic is made. Status goes to the dialer screen when one is open.
package org.oblezo.iax2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.oblezo.ui.DialerActivity;

public class IAX2Service extends Service {
	/** The longest call carried; the dialer counts it down and the call ends when it runs out. */
	static final int CALL_LIMIT_MS = 30 * 60 * 1000;

	/** The running call, null when there is none. */
	public static volatile Call call;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final IAX2ServiceAPI.Stub binder = new IAX2ServiceAPI.Stub() {
		@Override
		public void dial(String number) {
			synchronized (IAX2Service.this) {
				end("hung up");
				if (number == null || number.trim().isEmpty()) {
					report("failed: no number to dial");
					return;
				}
				final Call placed = new Call(number.trim());
				call = placed;
				report(placed.status);
				// Rings one second plus a tenth of a second for each character sent.
				handler.postDelayed(new Runnable() {
					public void run() {
						answer(placed);
					}
				}, 1000 + 100L * placed.number.length());
			}
		}

		@Override
		public void hangup() {
			synchronized (IAX2Service.this) {
				end("hung up");
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private synchronized void answer(final Call answered) {
		if (call != answered) {
			return;
		}
		answered.status = "connected to " + answered.number;
		report(answered.status);
		DialerActivity dialer = DialerActivity.dialer_context;
		if (dialer != null) {
			dialer.startCallTimer(CALL_LIMIT_MS);
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (IAX2Service.this) {
					if (call == answered) {
						end("ended: call time limit reached");
					}
				}
			}
		}, CALL_LIMIT_MS);
	}

	private void end(String status) {
		handler.removeCallbacksAndMessages(null);
		if (call != null) {
			call.status = status;
			call = null;
			report(status);
		}
	}

	static void report(String status) {
		DialerActivity dialer = DialerActivity.dialer_context;
		if (dialer != null) {
			dialer.setStatus(status);
		}
	}

	/** One call: its number, its status text and the DTMF tones sent on it. */
	public static class Call {
		final String number;
		volatile String status;
		private final StringBuilder tones = new StringBuilder();

		Call(String number) {
			this.number = number;
			this.status = "dialing " + number;
		}

		public String getStatus() {
			return status;
		}

		/** Sends a tone once answered; digits, * and # and A to D only. */
		public synchronized void sendDtmf(char digit) {
			if (!status.startsWith("connected") || "0123456789*#ABCD".indexOf(Character.toUpperCase(digit)) < 0) {
				return;
			}
			tones.append(digit);
			status = "connected to " + number + ", tones sent: " + tones;
			report(status);
		}
	}
}
