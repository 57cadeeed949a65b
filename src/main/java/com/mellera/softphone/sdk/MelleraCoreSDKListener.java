package com.mellera.softphone.sdk;

/*
 * Listener of the SDK core. Implementors are registered through MelleraCoreSDK.registerListener
 * (or MelleraCoreJNI.registerListener) and are called on a core thread, never on the UI thread.
 */
public interface MelleraCoreSDKListener {

	/**
	 * Core event
	 * 
	 * @param eventName - name of the event, the same as the "event" key of eventJson
	 * @param eventJson - the whole event: {"event": name, "details": {...}}
	 */
	void onEvent(String eventName, String eventJson);

	/**
	 * Response to a command
	 * 
	 * @param commandName - name of the command answered, the same as the "command" key of responseJson
	 * @param responseJson - the whole response: {"command": name, "seqN": n, "result": {...}}
	 */
	void onResponse(String commandName, String responseJson);

} // MelleraCoreSDKListener
