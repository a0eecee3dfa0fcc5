/*
 * Holds a user document: an account record, registration and update times, and a list of
 * ServiceInfo entries. initProperties swaps missing strings for the literal "null" and builds a
 * defaulted Account and an empty service array. showInfo relies on this because it dereferences
 * account and iterates service_list directly.
 */
package com.fenraRio;

import com.melvetro.utility.Log;

public class UserInfo {
	private static final String TAG = "User Info";
	
	
	public class Account {
		public String uid;
		public String cc;
		public String mobile;
		public String email;
		public String email_vd;
		
		
		public Account initProperties() {
			if (this.uid == null) {
				this.uid = "null";
			}
			
			if (this.cc == null) {
				this.cc = "null";
			}
			
			if (this.mobile == null) {
				this.mobile = "null";
			}
			
			if (this.email == null) {
				this.email = "null";
			}
			
			if (this.email_vd == null) {
				this.email_vd = "null";
			}
			
			return this;
		}
		
		
		
		
		
		public Account showInfo() {
			Log.i(TAG, "account.uid      = %s", uid);
			Log.i(TAG, "account.cc       = %s", cc);
			Log.i(TAG, "account.mobile   = %s", mobile);
			Log.i(TAG, "account.email    = %s", email);
			Log.i(TAG, "account.email_vd = %s", email_vd);
			
			return this;
		}
	}
	
	
	public String doc_type;
	public Account account;
	public String reg_time;
	public String update_time;
	public ServiceInfo[] service_list;
	
	
	
	public UserInfo initProperties() {
		if (doc_type == null) {
			doc_type = "null";
		}
		
		if (account == null) {
			account = (new Account()).initProperties();
		}
		
		if (reg_time == null) {
			reg_time = "null";
		}
		
		if (update_time == null) {
			update_time = "null";
		}
		
		// An empty array rather than null lets showInfo loop zero times and report Empty; the
		// entries of a non-null list are not defaulted here.
		if (service_list == null) {
			service_list = new ServiceInfo[0];
		}
		
		
		
		
		return this;
	}
	
	
	
	
	public void showInfo() {
		Log.i(TAG, "doc_type         = %s", doc_type);
		account.showInfo();
		
		Log.i(TAG, "reg_time         = %s", reg_time);
		Log.i(TAG, "update_time      = %s", update_time);
		
		Log.i(TAG, "service_list:");
		Log.i(TAG, "===============================================");
		int count = 0;
		
		
		for (ServiceInfo serviceInfo : service_list) {
			// Entries are numbered from 0 and printed through ServiceInfo.toString, not its fuller
			// showInfo.
			Log.i(TAG, "%d. %s", count++, serviceInfo );
		}
		
		// count stays 0 only when service_list has no entries.
		if (count == 0) {
			Log.e(TAG, "Empty");
		}
		Log.i(TAG, "===============================================");
		
	}
}
