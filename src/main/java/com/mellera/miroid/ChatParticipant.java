package com.mellera.miroid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class ChatParticipant {

	public String contactID_;
	public String displayString_;
	public String sipUri_;
	public boolean self_;

	
	public ChatParticipant(String contact, String defaultDisplayName) {

		self_ = false;
		
		// Accepted forms: "contact:<id>", "contact:self", a "sip:" URI, or "name" <uri> with a
		// URL-encoded name.
		if (contact.startsWith("contact:")) {
			String contactID = contact.substring("contact:".length());
			
			if (contactID.equalsIgnoreCase("self")) {
				self_ = true;
				
			} else {
				this.contactID_ = contactID;
				
				JSONObject jsonContact = MiroidApplication.getInstance().getContactsHandler().getContact(contactID_);
				if (jsonContact != null) {
					this.displayString_ = ContactsHandler.getDisplayNameFromContact(jsonContact);
					this.sipUri_ = jsonContact.optString("sip_id", "");
				}
			}
		} else if (contact.startsWith("sip:")) {
			this.displayString_ = "";
			this.sipUri_ = contact;
			
		} else {
			// [utf8DisplayName] <sipUri>
			
			int splitPoint = contact.lastIndexOf('<');
			// lastIndexOf lets the name itself contain '<'.
			if (splitPoint >= 0) {
				
				String workingDisplayName = contact.substring(0, splitPoint).trim();
				// The surrounding quotes, when present, are dropped.
				if (workingDisplayName.length() >= 2 && workingDisplayName.startsWith("\"") && workingDisplayName.endsWith("\"")) {
					// Remove " characters
					workingDisplayName = workingDisplayName.substring(1, workingDisplayName.length()-1);
				}
				String workingSipUri = contact.substring(splitPoint, contact.length()).trim();
				if (workingSipUri.length() >= 2) {
					// Remove < > characters
					workingSipUri = workingSipUri.substring(1, workingSipUri.length()-1);
				}

				try {
					this.displayString_ = URLDecoder.decode(workingDisplayName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// No need to log...
					this.displayString_ = workingDisplayName;
				}
				this.sipUri_ = workingSipUri;
			}
		}

		// Any non-self participant left without a name, such as a bare "sip:" URI, an unknown
		// contact or input without '<', gets the default name, and an empty SIP URI if it has none.
		if (self_ == false && (this.displayString_ == null || this.displayString_.isEmpty() == true)) {
			this.displayString_ = defaultDisplayName;
			this.sipUri_ = (this.sipUri_ != null) ? this.sipUri_ : "";
		}

	}

	
	public ChatParticipant(String contact) {
		this(contact, "");
	}

	
	@Override
	public boolean equals(Object obj) {

		// Matching is by self flag, same contact ID, or case-insensitive non-empty SIP URI.
		if (obj instanceof ChatParticipant) {
			ChatParticipant otherParticipant = (ChatParticipant) obj;
			
			if (this.self_ && otherParticipant.self_) {
				// We are both representing "self" participant
				return true;
			}

			if (this.contactID_ != null && otherParticipant.contactID_ != null && this.contactID_.equals(otherParticipant.contactID_)) {
				return true;
			}

			if (this.sipUri_ != null && otherParticipant.sipUri_ != null && this.sipUri_.length() > 0 && this.sipUri_.equalsIgnoreCase(otherParticipant.sipUri_)) {
				return true;
			}

		}
		
		return false;
	}


	@Override
	public String toString() {
		String s;
		if (self_) {
			s = "contact:self ";
		} else if (contactID_ != null && contactID_.length() > 0) {
			s = "contact:"+contactID_;
		} else if (this.displayString_ != null) {
			s = "\""+this.displayString_+"\" <"+this.sipUri_+">";
		} else {
			s = this.sipUri_;
		}
		return s;
	}

	
	
}
