package com.mellera.softphone.sdk;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.MelleraCoreJNI;

import java.util.Arrays;
import java.util.List;

/*
 * Entry point of the SDK: checks the CPU, loads and initializes the native core once per process
 * and hands out the MelleraCoreSDK that wraps it.
 */
public final class MelleraSDK {

	private static final String TAG = "MelleraSDK";

	// ABIs the native core can be built for. Devices offering only older ones (armeabi, mips) are
	// not supported.
	private static final List<String> SUPPORTED_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

	// Set once by a successful initSDK; null before that. Volatile so the getter needs no lock.
	private static volatile MelleraCoreSDK coreSDK_;

	private MelleraSDK() {
	}

	/**
	 * @return true if the device offers at least one ABI the native core supports
	 */
	public static boolean isSupportedCPU() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if (SUPPORTED_ABIS.contains(abi)) {
				return true;
			}
		}
		Log.w(TAG, "Unsupported CPU, device ABIs " + Arrays.toString(Build.SUPPORTED_ABIS) + ".");
		return false;
		
	} // isSupportedCPU

	/**
	 * Loads the native core, wraps it and initializes the ApplicationHandler. Later calls after a
	 * success do nothing and return true; after a failure the next call tries again with a new core.
	 * 
	 * @return false if the native core could not be loaded or initialized
	 */
	public static synchronized boolean initSDK(Application app) {
		if (coreSDK_ != null) {
			return true;
		}

		MelleraCoreJNI coreJNI = new MelleraCoreJNI(app);
		// False when the library failed to load (the core is then in ERROR state)
		if (!coreJNI.startNativeInitialization()) {
			Log.e(TAG, "Native core initialization failed.");
			return false;
		}

		// Assigned before the ApplicationHandler is built, because its constructor reads it back
		// through getMelleraCoreSDK.
		coreSDK_ = new MelleraCoreSDK(coreJNI);
		ApplicationHandler.initializeApplicationHandler(app, coreSDK_);
		Log.i(TAG, "SDK initialized.");
		return true;
		
	} // initSDK

	/**
	 * @return the SDK core, null until initSDK succeeds
	 */
	public static MelleraCoreSDK getMelleraCoreSDK() {
		return coreSDK_;
		
	} // getMelleraCoreSDK

} // MelleraSDK
