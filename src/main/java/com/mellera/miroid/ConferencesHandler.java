/*
 * Tracks conference state for the app and turns the core's conference responses and events into
 * list updates and toast messages. Events keep two conference snapshots: currentConference_, the
 * conference that is marked active, and incomingConference_, a conference whose self participant
 * is being searched for. The events also push conference objects to a ConferencesAdapter on the
 * main thread. User actions build JSON commands for app_.processCommand, or fall back to
 * LineHandler call methods, depending on those snapshots. The responses to those commands come
 * back through onResponse and produce toasts. Static helpers scan a conference's "participants"
 * array.
 */
package com.mellera.miroid;

import android.util.Log;
import android.widget.Toast;

import com.mellera.miroid.LineHandler.LineStatus;
import com.mellera.miroid.ui.ConferencesAdapter;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.ToastNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both an event and a response receiver for the core, and returns true from both callbacks
 * whatever the input.
 */
public class ConferencesHandler implements CoreEventReceiver, CoreResponseReceiver {
	private static final String TAG = "Miroid.ConferencesHandler";
	
	private MiroidApplication app_;
	private LineHandler line_;
	/**
	 * Last conference object reported with isActive true. It is cleared when that conference
	 * reports inactive or is destroyed.
	 */
	private JSONObject currentConference_;
	/**
	 * Set when a conferenceSelfParticipantSearching event of type "started" arrives. Cleared on
	 * "completed", or on an endpointNotification other than STATUS_REGISTERED.
	 */
	private JSONObject incomingConference_;
	private String searchString_;

	private ConferencesAdapter adapter_ = null;
	/**
	 * True only while search() holds a non-empty string.
	 */
	private boolean searchInprogress_ = false;
	
	public ConferencesHandler(MiroidApplication app, LineHandler line) {
		this.app_= app;
		this.line_= line;

		this.adapter_ = new ConferencesAdapter(this);
	}
	
	public ConferencesAdapter getAdapter() {
		return this.adapter_;
	}
	
	/**
	 * Handles four conference commands by mapping resCode to error text, where 1 means success and
	 * other codes fall to specific or generic text. A successful migrate or merge produces no
	 * message. For example, resCode -7 on conferenceAddParticipant yields the invite-failure text,
	 * then ", ", the resources-full text and "(<error code label> -7)".
	 */
	@Override
	public synchronized boolean onResponse(String command, int seqNum, final JSONObject jsonResult, String jsonStr) {
		try {
			if (	 command.equals("conferenceAddParticipant") 
				|| command.equals("conferenceRemoveParticipant")
				|| command.equals("conferenceMigrateFromActive") 
				|| command.equals("conferenceMergeWithActive")
				) {
				int resCode = jsonResult.getInt("resCode");
				String error;

				switch (resCode) {
					case 1 :
						error = "";
						break;
					case -3 :
						error = app_.getApplicationContext().getString(R.string.conferences_msg_error_multiparty_not_supported);
						break;
					case -7 :
						error = app_.getApplicationContext().getString(R.string.conferences_msg_error_multiparty_resources_full);
						break;
					case -8 :
						error = app_.getApplicationContext().getString(R.string.conferences_msg_error_already_joining_conference);
						break;
					default :
						error = app_.getApplicationContext().getString(R.string.conferences_msg_error_invalid_request);
				}
				
				String msg = null;
				if (command.equals("conferenceAddParticipant")) {
					if (resCode == 1) {
						msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_invite_ok);
						app_.showVideoTab();
					}
					else {
						msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_invite_failure);
					}					
				} else if (command.equals("conferenceRemoveParticipant")) {
					if (resCode == 1) {
						msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_kick_ok);
					}
					else {
						msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_kick_failure);
					}					
				} else if (   command.equals("conferenceMigrateFromActive") 
						   || command.equals("conferenceMergeWithActive")) {
					if (resCode != 1) {
						msg = app_.getApplicationContext().getString(R.string.conferences_msg_conference_join_failure);
					}
				}

				if (msg != null) {
					String displayName = " ?? ";
					// The display name comes from the appData object that addParticipant and
					// kickParticipant put in their commands, read from the full response string.
					// It is " ?? " when appData is absent and " -- " when appData has no
					// displayName.
					JSONObject response = new JSONObject(jsonStr);
					if (response.has("appData")) {
						displayName = response.getJSONObject("appData").optString("displayName", " -- ");
					}
					
					// Messages about the local user's own entry are suppressed entirely.
					if (displayName.equals("contact:self"))
						return true;
					
					// The resource string is treated as a format pattern that receives the display
					// name.
					msg = String.format(msg, displayName);
					
					final String finalMsg;
					if (resCode == 1) {
						finalMsg = msg;
					}
					else {
						finalMsg = msg + ", " + error + ". (" + app_.getApplicationContext().getString(R.string.conferences_msg_error_code)  + " " + resCode + ")";
					}
					
					// No toast is shown when there is no main activity; the response is still
					// consumed.
					MainActivity activity = app_.getMainActivity();
					 
					if (activity != null) 
						app_.runOnMainThread(new Runnable() {
							public void run() {
								ToastNotification.show(activity, null, finalMsg, Toast.LENGTH_LONG);
							}
						});
				}
			}
			
			// conference contacts are coming				
			if (command.equals("getContacts")) {
				// Handled independently of the command block above, so contact lists reach the
				// adapter on the main thread.
				final JSONArray contacts = jsonResult.getJSONArray("contacts");
				
				app_.runOnMainThread(new Runnable() {
					public void run() {
						adapter_.update(contacts);
					}
				});
			} 
		} catch (JSONException ex) {
			// A malformed response is only logged.
			Log.d(TAG, "Error occurred JSON response, " 
						+ "command=\"" + command + "\", "
						+ "result=" + jsonResult.toString() + ", "
						+ "error: " + ex.getMessage() 
				  );
		}

		return true;
	}
	
	/**
	 * Dispatches conference lifecycle events. Conference snapshots are replaced by the event's
	 * object, not merged into the old one.
	 */
	@Override
	public synchronized boolean onEvent(String event, JSONObject jsonDetail, String jsonStr) {
		try {
			if (   event.equals("conferenceCreated") 
				|| event.equals("conferenceUpdated")) {
				// After the adapter update, if this is the current conference and it is no longer
				// active, the current conference is cleared. Any conference that reports isActive
				// becomes current, so the last active update wins.
				final JSONObject conference = jsonDetail.getJSONObject("conference");
				
				app_.runOnMainThread(new Runnable() {
					public void run() {
						adapter_.update(conference);
					}
				});
				
				// disable current conference
				if (   currentConference_ != null
					&& isSameConference(currentConference_, conference)) 
					currentConference_ = conference.optBoolean("isActive", false) ? conference : null;
				
				// activate current conference
				if (conference.optBoolean("isActive", false)) 
					currentConference_ = conference;
			} 

			// conference is removed
			else if (event.equals("conferenceDestroyed")) {
				final JSONObject conference = jsonDetail.getJSONObject("conference");

				app_.runOnMainThread(new Runnable() {
					public void run() {
						adapter_.remove(conference);
					}
				});
			
				// if it is the same conference disable current conference
				if (isSameConference(currentConference_, conference))
					currentConference_ = null;
			}
			
			else if (event.equals("conferenceSelfParticipantSearching")) {
				// Notification devices start only when the line is CONNECTED, but the incoming
				// conference is recorded either way. "completed" always stops them.
				JSONObject conference = jsonDetail.getJSONObject("conference");
				if (jsonDetail.getString("type").equals("started")) {
					incomingConference_ = conference;
					if (line_.getStatus() == LineStatus.CONNECTED)
						app_.getNotificationDevicesHandler().start();
				} else if (jsonDetail.getString("type").equals("completed")) {
					incomingConference_ = null;
					app_.getNotificationDevicesHandler().stop();
				}
			}
			
			else if (   event.equals("conferenceParticipantJoined")
					 || event.equals("conferenceParticipantDidNotJoin")
					 || event.equals("conferenceParticipantLeft")) {
				// Toasts appear only for the current conference while the local self participant
				// is CONNECTED, and never for events about the self participant.
				JSONObject conference = jsonDetail.getJSONObject("conference");
				JSONObject participant = jsonDetail.getJSONObject("participant");

				if (   isSameConference(conference, currentConference_)
					&& isSelfInStatus(conference, "CONNECTED")
					&& !participant.optString("dialstring", "").equals("contact:self")) {
					String text = null;
					if (event.equals("conferenceParticipantJoined")) 
						text = app_.getApplicationContext().getString(R.string.conferences_msg_conference_enter_ok);
					else if (event.equals("conferenceParticipantDidNotJoin")) 						
						text = app_.getApplicationContext().getString(R.string.conferences_msg_conference_enter_failure);
					else if (event.equals("conferenceParticipantLeft"))
						text = app_.getApplicationContext().getString(R.string.conferences_msg_conference_left);
					
					// An empty or "NORMAL" reason gives no title. A reason not matched below gives
					// no title either; "UNSUPPORTED" only adds a warning log entry.
					final String terminationReason = participant.optString("terminationReason", "");
					final JSONObject terminationReasonContext = participant.optJSONObject("terminationReasonContext");
					
					Log.e(TAG, "event : " +event + ", terminationReason: "+terminationReason);
					
					String participantKickerName = "";
					String terminationReasonText = "";
					
					if (!terminationReason.equalsIgnoreCase("NORMAL")) {
						if (terminationReason.equalsIgnoreCase("INVALID_PARTICIPANT_VO")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_virtual_operator_not_allowed);
						} else if (terminationReason.equalsIgnoreCase("INVALID_PARTICIPANT_MEETING")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_meetings_not_allowed);
						} else if (terminationReason.equalsIgnoreCase("KICKED")){
							if (terminationReasonContext != null){
							    // The kicker is looked up in the current conference, then the
							    // incoming one. If it is not found, or it is the local user, the
							    // generic dropped text is used instead of the named one.
							    String id = terminationReasonContext.optString("kickerID", null);
							    if (id != null){
							    	JSONObject part = getParticipantById(id);
							    	if (part != null && !part.optString("dialstring", "").equals("contact:self")){
							    		participantKickerName = getDisplayNameFromParticipant(part);								    	
							    	}
							    }
							}
							
							if (terminationReasonContext != null && participantKickerName.length() != 0) {
								terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_participant_dropped_by);
								// The resource text carries a literal $kicker$ placeholder rather
								// than a format specifier.
								terminationReasonText = terminationReasonText.replace("$kicker$", participantKickerName);
							} else {
								terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_participant_dropped);
							}
						} else if (terminationReason.equalsIgnoreCase("MIGRATION_FAILURE")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_migration_failure);
						} else if (terminationReason.equalsIgnoreCase("TIMEOUT")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_request_timeout);
						} else if (terminationReason.equalsIgnoreCase("NO_CALL_ESCALATION_RESOURCES")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_no_call_escalation_resources_available);
						} else if (terminationReason.equalsIgnoreCase("USER_ALREADY_PRESENT")){
							terminationReasonText = app_.getApplicationContext().getString(R.string.conferences_msg_termreason_user_already_present);
						} else if (terminationReason.equalsIgnoreCase("UNSUPPORTED")){
							Log.w(TAG, "Unsupported terminationReason.");							
						}
					}

					final String fTitle = terminationReasonText;
					final String fMessage = (text != null) ? String.format(text, getDisplayNameFromParticipant(participant)) : "UNHANDLED event: " + event ;
					final MainActivity activity = app_.getMainActivity();
					
					if (activity != null)
						app_.runOnMainThread(new Runnable() {
							public void run() {
								ToastNotification.show(activity, fTitle, fMessage, Toast.LENGTH_LONG);
							}
						});
				}
			}
			
			// remove notification
			if (event.equals("endpointNotification")) {
				// Runs outside the else-if chain above. Any endpoint status other than
				// STATUS_REGISTERED abandons a pending incoming conference and stops its
				// notification devices.
				String strType = jsonDetail.getString("type");
				if (!strType.equals("STATUS_REGISTERED")) {
					if (incomingConference_ != null) {
						incomingConference_ = null;
						app_.getNotificationDevicesHandler().stop();
					}
				}
			}
			
		} catch (JSONException ex) {
			Log.e(TAG, "A JSONException is occurred, error: " + ex.getMessage());
		}

		return true;
	}
	
	/**
	 * Only stores the filter state; the adapter reads it back through isSearchInprogress and
	 * getLastSearchString when it refreshes on the main thread. A null or empty string ends the
	 * search.
	 */
	public synchronized void search(String searchString) {
		this.searchString_ = searchString;
		searchInprogress_ = (searchString != null && searchString.length() > 0);

		// update all adapter.items
		app_.runOnMainThread(new Runnable() {
			public void run() {
				adapter_.updateView();
			}
		});
	}
	
	public boolean isSearchInprogress() {
		return this.searchInprogress_;
	}
		
	public String getLastSearchString() {		
		return this.searchString_;
	}


	/**
	 * With an active conference, the contact is invited into it, and the displayName sent in
	 * appData is echoed back for the onResponse toast. Without one, a plain call is placed
	 * instead.
	 */
	public void addParticipant(String dialString, String displayName) {
		if (currentConference_ != null) {
			try {
				JSONObject json= new JSONObject();
				json.put("command", "conferenceAddParticipant");
				JSONObject jsonParams= new JSONObject();
				jsonParams.put("conferenceId", currentConference_.getString("id"));
				jsonParams.put("dialstring", dialString);
				json.put("params", jsonParams);
				
				JSONObject jsonAppData = new JSONObject();
				jsonAppData.put("displayName", displayName);
				json.put("appData", jsonAppData);
				
				app_.processCommand(json);
			} catch (JSONException ex) {
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		} else {
			line_.makeCall(dialString, null, null);
		}
	}

	/**
	 * Drops the current line call with dropCall(false), independent of the given conference.
	 */
	public void dropConference(String conferenceID, JSONObject conference) {
		line_.dropCall(false);
	}
	
	
	/**
	 * A busy line is dropped first, and the call to the conference's dialstring is queued with
	 * postMakeCall rather than started at once. A free line calls directly.
	 */
	public void takeoverConference(String conferenceID, JSONObject conference) {
		if (!line_.isFree()) {
			line_.dropCall(false);
			line_.postMakeCall(conference.optString("dialstring"));
		}
		else
			line_.makeCall(conference.optString("dialstring", null), null, null);
	}
	
	
	/**
	 * The participant must have an "id"; otherwise the JSONException is logged and nothing is
	 * sent.
	 */
	public void kickParticipant(String conferenceID, JSONObject participant) {
		try {
			JSONObject json= new JSONObject();
			json.put("command", "conferenceRemoveParticipant");
			JSONObject jsonParams= new JSONObject();
			jsonParams.put("conferenceId", conferenceID);
			jsonParams.put("participantId", participant.getString("id"));
			json.put("params", jsonParams);
			JSONObject jsonAppData = new JSONObject();
			jsonAppData.put("displayName", getDisplayNameFromParticipant(participant));
			json.put("appData", jsonAppData);
			
			app_.processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}
		
	/**
	 * Moves the local user from the active conference into the incoming one. onResponse reports
	 * only a failure for this command.
	 */
	public void endPlusAnswer() {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "conferenceMigrateFromActive");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("conferenceId", incomingConference_.getString("id"));
			json.put("params", jsonParams);

			app_.processCommand(json);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Merging needs both an incoming and a current conference; otherwise the incoming line call is
	 * answered normally.
	 */
	public void answer() {
		if (incomingConference_ != null && currentConference_ != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("command", "conferenceMergeWithActive");
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("conferenceId", incomingConference_.getString("id"));
				json.put("params", jsonParams);

				app_.processCommand(json);
			} catch (JSONException ex) {
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		} else 
			line_.answerCall();		
	}
	
	/**
	 * Rejects an incoming conference by removing the self participant from it (isSelf on any
	 * device). Without one, the line call is dropped with dropCall(true).
	 */
	public synchronized void drop() {
		if (incomingConference_ != null) {
			JSONObject self = ConferencesHandler.getSelfFromConference(incomingConference_, false);
			try {
				kickParticipant(incomingConference_.getString("id"), self);
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception: " + e.getMessage());
			}
		} else  
			line_.dropCall(true);
	}
	
	public boolean isConferenceConnected() {
		return line_.getStatus() == LineStatus.CONNECTED;
	}

	
	/**
	 * With conferencing enabled, this is true when the line is INCOMING, or CONNECTED with an
	 * incoming conference pending. With conferencing disabled, it is true only when the line is
	 * INCOMING.
	 */
	public boolean isIncomingConference() {
		boolean result = true;

		if (app_.isConferencingEnabled()) {
			if (!(   line_.getStatus() == LineStatus.CONNECTED
				  && incomingConference_ != null
				 )
				&& 
				line_.getStatus() != LineStatus.INCOMING)
				result = false;
		} else 
			if (line_.getStatus() != LineStatus.INCOMING)
				result = false;
	
		return  result;
	}

	/**
	 * Defaults to true when there is no current conference or the flag is missing.
	 */
	public boolean isCallEscalationEnabled() {
		return currentConference_ != null ? currentConference_.optBoolean("callEscalationEnabled", true) : true;
	}
	

	/**
	 * Empty while conferencing is enabled; otherwise the line's last caller.
	 */
	public String getConferenceName() {		
		return app_.isConferencingEnabled() ? "" : line_.getLastCaller();
	}

	
	/**
	 * Needs a current conference, escalation on at least one side, and not both sides public. A
	 * public side must also have escalation enabled, unless neither side is public. For example, a
	 * private current conference with escalation and a public incoming one without it gives false,
	 * because none of the last three alternatives holds. Missing flags count as false, and a
	 * missing incoming conference counts as private without escalation.
	 */
	public boolean canMigrate() {
		boolean result= false;
		if (currentConference_ != null) {
			// check whether the call can be migrated between the current and the incoming conference
			boolean currentCallEscalationEnabled = currentConference_.optBoolean("callEscalationEnabled", false);
			boolean incomingCallEscalationEnabled = incomingConference_ != null ? incomingConference_.optBoolean("callEscalationEnabled", false) : false;
			boolean currentIsPublicRoom = currentConference_.optBoolean("isPublicRoom", false);
			boolean incomingIsPublicRoom = incomingConference_ != null ? incomingConference_.optBoolean("isPublicRoom", false) : false;
		
			if ((currentCallEscalationEnabled || incomingCallEscalationEnabled)
				&& !(currentIsPublicRoom && incomingIsPublicRoom)
				&& (   (currentIsPublicRoom && currentCallEscalationEnabled)
					|| (incomingIsPublicRoom && incomingCallEscalationEnabled)
					|| (!currentIsPublicRoom && !incomingIsPublicRoom))
				) {
				result= true;
			}
		}
		
		return result;
	}
	

	
	/**
	 * Returns the incoming conference's names excluding isSelf entries, or null when there is no
	 * incoming conference or its participants array is malformed.
	 */
	public synchronized List<String> getParticipantNames() {
		if (incomingConference_ !=  null) {
			try {
				JSONArray participants = incomingConference_.getJSONArray("participants");
			
				List<String> list= new ArrayList<String>();
				for(int i= 0; i < participants.length(); ++i) {
				    final JSONObject part = participants.getJSONObject(i);
				    if (!part.optBoolean("isSelf", false)) 
				    	list.add(getDisplayNameFromParticipant(part));
				}
			
				return list;
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception: " + e.getMessage());
			} 
		}
		
		return null;
	}	

	
	/**
	 * The count includes the self participant; it is 0 with no current conference or no
	 * participants array.
	 */
	public synchronized int getCurrentParticipantsCount() {
		if (currentConference_ !=  null) {
			try {
				JSONArray participants = currentConference_.getJSONArray("participants");
				return participants.length();
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception: " + e.getMessage());
			} 
		}
		
		return 0;
	}	
	
	/**
	 * Searches the current conference first, so an id present in both conferences resolves to the
	 * current one.
	 */
	public synchronized JSONObject getParticipantById(String id) {
		JSONObject part = getParticipantById(currentConference_, id);
		
		if (part == null) 
			part = getParticipantById(incomingConference_ , id); 
		
		return part;
	}
	
	/**
	 * Returns the first participant whose "id" equals the given id. It returns null for a null
	 * conference, no match, or malformed JSON.
	 */
	public static JSONObject getParticipantById(JSONObject conf, String id) {
		if (conf != null) {
			try {
				JSONArray participants = conf.getJSONArray("participants");
				for(int i= 0; i < participants.length(); ++i) {
				    JSONObject jsonObject = participants.getJSONObject(i);
				    if (jsonObject.optString("id", "").equals(id)){
				    	return jsonObject;
				    }
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception: " + e.getMessage());
			} 
		}
		return null;
	}
	
	public boolean isPresenceEnabled() {
		return app_.isPresenceEnabled();
	}
	
	/**
	 * True as soon as any participant has isLocalDevice set; a missing participants array gives
	 * false.
	 */
	public static boolean isLocalDevicePresent(JSONObject conference){
		boolean result = false;
		try {
			JSONArray participants = conference.getJSONArray("participants");
		
			for(int x= 0; x < participants.length(); ++x) {
			    final JSONObject jsonObject = participants.getJSONObject(x);
			    boolean isLocalDevice = jsonObject.optBoolean("isLocalDevice", false);
			    if (isLocalDevice) {
			    	return true;
			    }
			}

		} catch (JSONException e){}
		
		return result;
	}
	
	/**
	 * Identifies the self entry by its "contact:self" dialstring, not by the isSelf flag.
	 */
	public static boolean isSelfPresent(JSONObject conference) {
		
		try {
			JSONArray participants = conference.getJSONArray("participants");
		
			for(int x= 0; x < participants.length(); ++x) {
			    final JSONObject jsonObject = participants.getJSONObject(x);
			    if (jsonObject.optString("dialstring","").equals("contact:self")){
			    	return true;
			    }
			}

		} catch (JSONException e){}
		
		return false;
	}
	
	/**
	 * Exact, case-sensitive match on status for the "contact:self" entry; false when there is
	 * none.
	 */
	public static boolean isSelfInStatus(JSONObject conference, String status) {
		
		try {
			JSONArray participants = conference.getJSONArray("participants");
		
			for(int x= 0; x < participants.length(); ++x) {
			    final JSONObject part = participants.getJSONObject(x);
			    if (part.optString("dialstring","").equals("contact:self")
			        && part.optString("status", "").equals(status)
			       ){
			    	return true;
			    }
			}

		} catch (JSONException e){}
		
		return false;
	}


	/**
	 * False if either object is null or lacks an "id"; ids are compared as strings.
	 */
	public static boolean isSameConference(JSONObject conf1, JSONObject conf2) {
		boolean result= false;
		if (conf1 != null && conf2 != null)
			try {
				result = conf1.getString("id").equals(conf2.getString("id"));
			} catch (JSONException e) {
			}
		return result;
	}
	
	
	/**
	 * With onLocalDevice false, the first isSelf entry on any device is returned. With it true,
	 * the entry must also have isLocalDevice set. Null is returned when nothing matches or the
	 * array is missing.
	 */
	public static JSONObject getSelfFromConference(JSONObject conference, boolean onLocalDevice) {
		try {
			JSONArray participants = conference.getJSONArray("participants");
		
			for(int x= 0; x < participants.length(); ++x) {
			    final JSONObject jsonObject = participants.getJSONObject(x);
			    if (    jsonObject.optBoolean("isSelf", false)
			    	&& (!onLocalDevice || jsonObject.optBoolean("isLocalDevice"))
			    	){
			    	return jsonObject;
			    }
			}

		} catch (JSONException e){}
		
		return null;
	}

	/**
	 * Takes the text after "cssconfid=" up to the next ";" or the end of the string. For example,
	 * "sip:a;cssconfid=42;x" gives "42" and "sip:a;cssconfid=42" also gives "42". Null is returned
	 * when the key is absent.
	 */
	public static String getCSSConfId(String caller) {
		String confId = null;

		if (caller.contains("cssconfid=")) {
			int start = caller.indexOf("cssconfid=") + "cssconfid=".length();
			int end = caller.indexOf(";", start);
			if (end == -1)
				end = caller.length();
			
			confId = caller.substring(start, end);
		}
		
		return confId;
	}


	/**
	 * Falls back from displayName to dialstring, and to an empty string when both are empty or
	 * missing.
	 */
	public static String getDisplayNameFromParticipant(JSONObject participant){
		String result = "";
		String displayName = participant.optString("displayName", "");
		if (displayName.length() > 0)
			result = displayName;
		else {
			String dialstring = participant.optString("dialstring", "");
			if (dialstring.length() > 0)
				result = dialstring;
		}
		return result;
	}
}
