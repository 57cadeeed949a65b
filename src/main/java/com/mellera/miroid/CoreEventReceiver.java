/*
 * Callback receiving a named core event with parsed and raw details.
 */
package com.mellera.miroid;

import org.json.JSONObject;

public interface CoreEventReceiver {
	public boolean onEvent(String event, JSONObject jsonDetail, String rawEvent);
}
