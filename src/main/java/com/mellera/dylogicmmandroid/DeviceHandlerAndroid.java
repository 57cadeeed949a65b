package com.mellera.dylogicmmandroid;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mellera.android.utils.NetUtils;
import com.mellera.softphone.core.ApplicationHandler;

import java.util.ArrayList;

/**
 * Android device handler helper.
 * Used for monitoring network connectivity changes.
 */
public class DeviceHandlerAndroid extends BroadcastReceiver
{
	/** Device changed type flag - none. */
	public static int CHANGED_TYPE_NONE = 0;

	/** Device changed type flag - Audio capturer (Microphone). */
	public static int CHANGED_TYPE_AUDIO_CAPTURER = 1;

	/** Device changed type flag - Audio renderer (Headphone). */
	public static int CHANGED_TYPE_AUDIO_RENDERER = 2;

	/** Device changed type flag - Video capturer (Webcam). */
	public static int CHANGED_TYPE_VIDEO_CAPTURER = 4;

	/** Device changed type flag - Video renderer (Monitor). */
	public static int CHANGED_TYPE_VIDEO_RENDERER = 8;

	/** Device changed type flag - Monitor. */
	public static int CHANGED_TYPE_MONITOR = 16;

	/** Device changed type flag - Network. */
	public static int CHANGED_TYPE_NETWORK = 32;

	/** Debug log tag. */
	private static String TAG = "MelleraSDK.DeviceHandlerAndroid";

	/** Native link, pointer valid. */
	private long nativePtr_;

	/** Callback handling counter, used for intercepting interface changed. */
	private int callbackConnActionCount_ = 0;

	/** Initial active network. */
	private NetworkInfo initialActiveNetwork_ = null;

	/** Initial used IP. */
	private String initialIP_ = null;

	/**
	 * Constructor.
	 * Created internally by Native.
	 * 
	 * @param nativePtr Pointer to native link object
	 */
	public DeviceHandlerAndroid(long nativePtr)
	{
		Log.d(TAG, "DeviceHandlerAndroid (J) Created.");

		nativePtr_ = nativePtr;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		Application app = ApplicationHandler.getApplicationHandler().getAndroidApplication();

		ConnectivityManager cManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Snapshot taken before registering; it is compared with the first broadcast in
		// onReceive(). It is null when no network is active, which disables that comparison.
		initialActiveNetwork_ = cManager.getActiveNetworkInfo();
		initialIP_ = NetUtils.getLocalIP();

		// CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers the current
		// state at once. That first delivery is the one onReceive() compares with the snapshot.
		app.registerReceiver(this, filter);
	}

	/**
	 * From native, is hw AEC available?
	 * 
	 * @return True if hardware AEC is available
	 */
	protected static native boolean native_hasHardwareAEC();

	/**
	 * Is Aec Supported.
	 */
	protected static native boolean native_isAECSupported();

	/**
	 * Has hw AEC.
	 * 
	 * @return True if hardware AEC is available
	 */
	public static boolean hasHardwareAEC(){
		return native_hasHardwareAEC();
	}

	/**
	 * IS AEC supports
	 * 
	 * @return True if AEC is supported
	 */
	public static boolean isAECSupported(){
		return native_isAECSupported();
	}


	/**
	 * Get current network interfaces.
	 * Returns a list of all the available interfaces, each interface has a triplet.
	 * 
	 * @return Type, state and active flag for each interface
	 */
	public String[] getNetInterfaces()
	{
		Application app = ApplicationHandler.getApplicationHandler().getAndroidApplication();

		ConnectivityManager cManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo [] nInfos = cManager.getAllNetworkInfo();
		// The result is flat, three strings per interface: type, state, active flag. For example,
		// two interfaces give "WIFI", "CONNECTED", "active", "UMTS", "DISCONNECTED", "inactive".
		ArrayList<String> returnedValues = new ArrayList<String>(nInfos.length * 3);
		NetworkInfo activeInfo = cManager.getActiveNetworkInfo();

		for (int i = 0; i < nInfos.length; i++)
		{
			NetworkInfo nInfo = nInfos [i];

			// Add type string.
			if (nInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				returnedValues.add("WIFI");
			}
			else if (nInfo.getType() == ConnectivityManager.TYPE_WIMAX)
			{
				returnedValues.add("WIMAX");
			}
			else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// The mobile label comes from the phone's current network type, not from nInfo, so
				// every mobile entry gets the same label. EVDO and HSPA variants are all reported
				// as "UMTS".
				TelephonyManager tManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

				if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					returnedValues.add("EDGE");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA)
				{
					returnedValues.add("UMTS");
				}
				else if (tManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
				{
					returnedValues.add("LTE");
				}
				else
				{
					returnedValues.add("UNKNOWN");
				}
			}
			else
			{
				returnedValues.add("UNKNOWN");
			}

			// Add state string.
			NetworkInfo.State state = nInfo.getState();
			switch (state)
			{
			case CONNECTING:
				returnedValues.add("CONNECTING");
				break;

			case CONNECTED:
				returnedValues.add("CONNECTED");
				break;

			case DISCONNECTING:
				returnedValues.add("DISCONNECTING");
				break;

			case DISCONNECTED:
				returnedValues.add("DISCONNECTED");
				break;

			default:                    // UNKNOWN.
				returnedValues.add("UNKNOWN");

				break;
			}
			// Add active value.
			if (activeInfo != null && nInfo.getType() == activeInfo.getType() && nInfo.getSubtype() == activeInfo.getSubtype() &&
					nInfo.getState() == activeInfo.getState())
			{
				// An entry counts as active when its type, subtype and state equal the active
				// network's, so more than one entry can be marked active.
				returnedValues.add("active");
			}
			else
			{
				returnedValues.add("inactive"); 
			}                                         
		}

		return returnedValues.toArray(new String[returnedValues.size()]);
	}

	/**
	 * Invalidate native pointer.
	 */
	public void invalidateNativePtr()
	{
		Log.d(TAG, "Native pointer has been invalidated.");

		// Zero marks the native side as gone; onReceive() stops notifying from now on.
		nativePtr_ = 0;
		ApplicationHandler.getApplicationHandler().getAndroidApplication().unregisterReceiver(this);
	}

	/**
	 * Handle device changed type.
	 * 
	 * @param nativePtr Pointer to native link object
	 * @param changedType Changed type
	 */
	protected native void native_notifyListeners_deviceChanged(long nativePtr, int changedType);

	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent).
	 * 
	 * Event callback from Android.
	 */
	@Override
	public void onReceive(final Context context, Intent intent)
	{	
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// Used only to single out the first broadcast after registration.
			callbackConnActionCount_++;

			boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			Log.i(TAG, "Connectivity changed, NoConnectivity=[" + noConn + "], NetworkInfo=[" + networkInfo + "].");

			boolean unchanged = false;

			// Filtering applies only to the first broadcast and only if both snapshots were taken.
			// Every later broadcast always notifies.
			if (callbackConnActionCount_ == 1 && initialActiveNetwork_ != null && initialIP_ != null)
			{
				// On the first callback, skip the notification if IP, type and state are unchanged.
				unchanged = true;

				if (initialIP_.equals(NetUtils.getLocalIP()) == false)
				{
					unchanged = false;
				}
				if (initialActiveNetwork_.getType() != networkInfo.getType())
				{
					unchanged = false;
				}
				if (initialActiveNetwork_.getState() != networkInfo.getState())
				{
					unchanged = false;
				}                    
			}

			// Listeners are notified only while the native pointer is valid.
			if (unchanged == false && nativePtr_ != 0)
			{
				native_notifyListeners_deviceChanged(nativePtr_, CHANGED_TYPE_NETWORK);
			}            
		}
	}
}
