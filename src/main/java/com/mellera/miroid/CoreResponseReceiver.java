/*
 * Callback receiving a core command reply with sequence number and result.
 */
package com.mellera.miroid;

import org.json.JSONObject;

public interface CoreResponseReceiver {
	public boolean onResponse(String command, int seqNum, JSONObject result, String rawResponse);
}
