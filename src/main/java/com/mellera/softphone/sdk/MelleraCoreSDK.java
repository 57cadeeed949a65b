package com.mellera.softphone.sdk;

import com.mellera.softphone.core.MelleraCoreJNI;

/*
 * Mellera Core JNI interface and MelleraCoreSDK class are pairs that provide Java API to general SDK commands processor
 */
public final class MelleraCoreSDK {

	// SDK core instance
	private MelleraCoreJNI coreJNI_;
	
	// This is called by SDK
	/* package */ MelleraCoreSDK(MelleraCoreJNI coreJNI) {
		// The only assignment of coreJNI_. Every instance method calls it without a null check, so
		// a null here fails at the first call rather than at construction.
		coreJNI_ = coreJNI;
	}
	
	//////////////		
	// STACK //

	public void start() {
		coreJNI_.start();
		
	} // start
	
	// STACK
	//////////////		
	// PLATFORM //
	
	/**
	 * Decrypt string using SDK private storage passphrase
	 */
	public static String privateDecryptString(String in) {
		// Static, so it needs no MelleraCoreSDK instance. It differs from the session pair only in
		// which passphrase is used.
		return MelleraCoreJNI.native_privateDecryptString(in);
	}
	
	/**
	 * Encrypt string using SDK private storage passphrase
	 */
	public static String privateEncryptString(String in) {
		return MelleraCoreJNI.native_privateEncryptString(in);
	}
	
	/**
	 * Decrypt string using SDK session storage passphrase
	 */
	public static String sessionDecryptString(String in) {
		return MelleraCoreJNI.native_sessionDecryptString(in);
	}

	/**
	 * Encrypt string using SDK session storage passphrase
	 */
	public static String sessionEncryptString(String in) {
		return MelleraCoreJNI.native_sessionEncryptString(in);
	}
	
	// PLATFORM
	//////////////
	
	/**
	 * Stop SDK Core
	 */
	public void stop() {
		coreJNI_.stop();
		
	} // stop

	//////////////
	// LISTENER //
	
	/**
	 * Register listener in Mellera SDK 
	 * 
	 * @param listener - Platform-dependent abstract listener subject to derive to get JNI events
	 * @return the value returned by the core on registration
	 */
	public int registerListener(MelleraCoreSDKListener listener) {
		// Returns the core's value unchanged. Nothing here rejects null or duplicate listeners.
		return coreJNI_.registerListener(listener);
		
	} // registerListener
	
	/**
	 * Unregister MelleraCoreSDK listener
	 */
	public void unregisterListener(MelleraCoreSDKListener listener) {
		coreJNI_.unregisterListener(listener);
		
	} // unregisterListener
	
	// LISTENER	
	//////////////	

	// COMMANDS //
	
	/**
	 * Process SDK command
	 */
	public void processCommand(String cmd) {
		// The command string is passed through as is, with no parsing or validation on the Java
		// side.
		coreJNI_.processCommand(cmd);
		
	} // processCommand
	
	// COMMANDS
	//////////////
	
} // MelleraCoreSDK
