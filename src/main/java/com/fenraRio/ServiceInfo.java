/*
 * Holds a service's type, state and accounting times. initProperties replaces each missing string
 * with the literal "null" and creates a default Accounting, so the showInfo methods, which log
 * every field, and toString can run without null checks.
 */
package com.fenraRio;

import com.melvetro.utility.Log;

public class ServiceInfo {
	private static final String TAG = "Service Info";
	
	
	public String type;
	public String state;
	public Accounting accounting;
	
	
	
	
	public class Accounting {
		public String reg_time;
		public String start_time;
		public String period;
		public String expire_time;
		
		
		public Accounting initProperties() {
			if (this.reg_time == null) {
				this.reg_time = "null";
			}
			
			if (this.start_time == null) {
				this.start_time = "null";
			}
			
			if (this.period == null) {
				this.period = "null";
			}
			
			if (this.expire_time == null) {
				this.expire_time = "null";
			}
			
			return this;
		}
		
		
		public void showInfo() {
			Log.i(TAG, "accounting.reg_time    = %s", reg_time);
			Log.i(TAG, "accounting.start_time  = %s", start_time);
			Log.i(TAG, "accounting.period      = %s", period);
			Log.i(TAG, "accounting.expire_time = %s", expire_time);
		}
	}
	
	
	
	
	public ServiceInfo initProperties() {
		if (this.type == null) {
			this.type = "null";
		}
		
		if (this.state == null) {
			this.state = "null";
		}

		if (this.accounting == null) {
			// Accounting is an inner class, so it is created against this instance; its own
			// initProperties fills its four times.
			this.accounting = (new Accounting()).initProperties();
		}
		

		
		return this;
	}
	
	
	
	
	public ServiceInfo showInfo() {
		Log.i(TAG, "type  = %s", type);
		Log.i(TAG, "state = %s", state);
		// Throws if accounting is still null, so call initProperties first.
		accounting.showInfo();
		
		return this;
	}
	
	
	@Override
	public String toString() {
		// Each value is left-justified and padded to a minimum width, e.g. type "vpn" prints as
		// "vpn " to fill four characters.
		return String.format("type = %-4s, state = %-8s", type, state);
	}
}
