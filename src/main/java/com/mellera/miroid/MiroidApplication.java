/*
 * Application object that ties the Android activities, a background service and a native core SDK
 * together around one JSON command and event channel. onCreate reads the asset files, builds the
 * feature handlers, registers for screen, headset and phone-state broadcasts, takes a CPU wake
 * lock and starts MiroidService. Startup continues in onMiroidServiceStarted, which initialises
 * the SDK, registers this object as the core listener and starts the core. Outgoing requests pass
 * through processCommand, which stamps each one with the listener id and a sequence number. The
 * core answers through onEvent and onResponse. These update status_ and the cached JSON settings,
 * pass the message on to every handler, the main activity and any one-shot listeners, and then
 * refresh the GUI; quit and exitApplication end the process, and can schedule a relaunch.
 */
package com.mellera.miroid;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.mellera.android.utils.DateFormatter;
import com.mellera.android.utils.Intents;
import com.mellera.android.utils.OneShotListenerHandler;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.ConferencesActivity;
import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.DetailsActivity;
import com.mellera.miroid.ui.GuiStatusStore;
import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.miroid.ui.ToastNotification;
import com.mellera.softphone.sdk.MelleraCoreSDK;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;
import com.mellera.softphone.sdk.MelleraSDK;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers locale-less string calls such as the toLowerCase on the device
 * manufacturer in onCreate.
 */
@SuppressLint("DefaultLocale")
public class MiroidApplication extends Application implements MelleraCoreSDKListener
{ 
	public static final String NO_DEVICE = "-";
	/**
	 * Not final: onCreate replaces it with a name built from the whitelabel product name.
	 */
	private static String TAG = "Miroid.MiroidApplication";
	
	/**
	 * Lifecycle state read by the GUI through getStatus. Normal startup runs INITIALIZING_APP,
	 * WAITING_SERVICE_STARTUP, INITIALIZING_CORE, then possibly CREDENTIALS_REQUIRED or
	 * AUTHENTICATING, and finally INITIALIZATION_SUCCESSFUL. The error and quit values are set by
	 * core events, by the SDK or CPU checks, or by quitAsap.
	 */
	public static enum Status{
		INITIALIZING_APP,
		WAITING_SERVICE_STARTUP,
		INITIALIZING_CORE,
		CREDENTIALS_REQUIRED,
		AUTHENTICATING,
		INITIALIZATION_SUCCESSFUL,
		UNSUPPORTED_ARCH_WARNING,
		SYSTEM_ERROR,
		PROVISIONING_ERROR,
		LICENSE_ERROR,
		QUIT_ASAP,
		SDK_INIT_FAILED
	}

	/**
	 * Parsed with valueOf from the "value" of a guiPositionChanged notification. Only FRONT
	 * triggers any action.
	 */
	public enum GuiPosition{
		FRONT,
		BACK,
		MINIMIZE,
		TRAY
	}

	/**
	 * Drives handle_authenticationNotification. A failure while NOT_AUTHENTICATED may retry with
	 * the stored credentials. A failure while INVALID_AUTHENTICATION shows an error. A failure
	 * while AUTHENTICATED logs off.
	 */
	public static enum AuthenticationStatus{
		NOT_AUTHENTICATED,
		INVALID_AUTHENTICATION,
		AUTHENTICATED
	}
	
	/**
	 * Static and assigned once in initMelleraSDK. While it is null, processCommand drops every
	 * command and returns -1.
	 */
	private static MelleraCoreSDK core_;
	/**
	 * Assigned in the constructor, so getInstance returns this object even before onCreate has
	 * built the handlers.
	 */
	private static MiroidApplication singleton_;
	
	/**
	 * Set by quit and read by exitApplication to decide whether to schedule a relaunch.
	 */
	private boolean activateRestart_=false;
	private String quitAsapMessage_;
	private MiroidService miroidService_;
	private LoginActivity loginActivity_;
	private MainActivity mainActivity_;
	private ContactListActivity contactListActivity_;
	private HistoryActivity historyActivity_;
	private ConferencesActivity conferencesActivity_;
	private DetailsActivity detailsActivity_;
	private SettingsActivity settingsActivity_;
	private ChatsActivity chatsActivity_;
	private BroadcastReceiver broadcastReceiver_;
	private PowerManager.WakeLock cpuWakeLock_;
	private WifiManager.WifiLock wifiLock_;
	/**
	 * Monitor used only by waitChatActivityCreation and notifyChatActivityCreated. It is separate
	 * from the lock on this.
	 */
	private Object chatActivitySemaphore_ = new Object();
	
	
	private ContactsHandler contactsHandler_;
	private HistoryHandler historyHandler_;
	private ChatsHandler chatsHandler_;
	private NotificationDevicesHandler notificationDevicesHandler_;
	private BannerHandler bannerHandler_;
	private LineHandler lineHandler_;
	private ConferencesHandler conferencesHandler_;
	private EndpointHandler endpointHandler_;
	private GuestCallHandler guestCallHandler_;
	
	/**
	 * Overwritten by a non-empty requiredAuthType from a failed authentication notification;
	 * isClearSeaClient reads it.
	 */
	private String authType_="";
	private AuthenticationStatus authStatus_ = AuthenticationStatus.NOT_AUTHENTICATED;
	
	private boolean isQuitting_ = false;
	
	private GuiStatusStore guiStatusStore_ = new GuiStatusStore();
	
	/**
	 * seqNum_ grows by one for each command sent to the core. appID_ is the listener id returned
	 * by registerListener and is added to every command.
	 */
	private int seqNum_, appID_;
	
	/**
	 * Each of these three objects is replaced whole by its private setter when the matching
	 * response arrives. They start empty, so opt* lookups return their fallbacks before the first
	 * response.
	 */
	private JSONObject jsonAppInfo_ = new JSONObject();
	private JSONObject jsonLicenseInfo_ = new JSONObject();	
	private JSONObject jsonCoreSettings_ = new JSONObject();
	
	/**
	 * Both stay null until the first systemError or provisioningError event stores the whole event
	 * object.
	 */
	private JSONObject jsonLastSystemError_;
	private JSONObject jsonLastProvisioningError_;
	
	/**
	 * Computed by checkDeviceConfiguration. The two *Showed_ flags are only set by callers through
	 * the public setters.
	 */
	private boolean isWiFiPolicySettingsOk_ = false;
	private boolean isBackgroundDataSettingsOk_ = false;
	private boolean isBackgroundDataSettingsWarningShowed_ = false;
	private boolean isWiFiPolicySettingsWarningShowed_ = false;
	
	/**
	 * A null or empty value means no pending call; isPendingCall and getOriginalPendingURI both
	 * treat null as empty.
	 */
	private String originalReceivedStartupURI_ = "";

	private Handler mainThreadHandler_;
	private Status status_;

	/**
	 * One-time latch. It becomes true only after setDefaultAndNonConfigurablePreference has sent
	 * its settings without a JSON error.
	 */
	private boolean nonConfigurablePreferenceSet_ = false;
	
	/**
	 * Placeholders that readWhitelabel replaces during onCreate.
	 */
	private String companyName_ = "[UnknownCompany]";
	private String customerName_ = "[UnknownCustomer]";
	private String productName_ = "[UnknownProduct]";
	private boolean authenticationRequiresServerAddress_ = false;
	private boolean login_keyboard_use_alphanum_ = true;
	
	/**
	 * isIdle_ follows screen off and on. idleStateStartedAtMillis_ holds the time idleness began,
	 * or 0 while awake.
	 */
	private boolean isIdle_ = false;
	private long idleStateStartedAtMillis_ = 0;
	
	private boolean isHeadsetPlugged_ = false;
	
	/**
	 * Starts as idle until a phone-state broadcast reports otherwise. onEvent checks it before
	 * accepting an incoming call.
	 */
	private String lastPhoneState_ = TelephonyManager.EXTRA_STATE_IDLE;
	
	/**
	 * FIFO queue of systemWarning events: onEvent appends under the lock on this and
	 * popOldestSystemWarningJO removes from the front.
	 */
	private List<JSONObject> jsonLastSystemWarns_ = new ArrayList<JSONObject>(2);
	/**
	 * Guarded by the lock on this. Each entry is fed every event and response until it reports
	 * isHandled, and is then removed.
	 */
	private List<OneShotListenerHandler> oneShotListeners_ = new ArrayList<OneShotListenerHandler>();
	
	/**
	 * An empty value makes getCurrentUserDisplayName fall back to the stored login username.
	 */
	private String currentUserDisplayName_ = "";

	public MiroidApplication()
	{
		singleton_=this;
	}
	
	public static MiroidApplication getInstance()
	{
		return singleton_;
	}

	/**
	 * Reads the saved login username from the private preferences file named by
	 * SettingsActivity.getConfigureName(). Returns "" when none is stored.
	 */
	public String getCurrentUserName() {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		String userName = prefs.getString(getString(R.string.key_login_username), "");
		return userName;
	}
	
	public String getCurrentUserDisplayName() {
		// For example, if the core never reported a SIP display name, the field is still "" and
		// the stored login username is returned.
		return currentUserDisplayName_.length()==0 ? getCurrentUserName() : currentUserDisplayName_;
	}
	
	/**
	 * A null or empty name from the core stores the login username instead, so the field ends up
	 * empty only when that username is empty too.
	 */
	public void setCurrentUserDisplayName(String sipDisplayName) {
		String userName = getCurrentUserName();
		if (sipDisplayName!=null && sipDisplayName.length()>0)
			userName = sipDisplayName;
		currentUserDisplayName_ = userName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The order below matters. The whitelabel names must be read before TAG is rebuilt and the
		// lock tags are taken. The handlers must exist before the broadcast receiver can call
		// onReceive.
		status_ = Status.INITIALIZING_APP;
		Log.i(TAG, "Initializing Java application...");
		// Created on the thread running onCreate, which is the main thread. runOnMainThread and
		// the quit path post to it.
		mainThreadHandler_ = new Handler();

		readWhitelabel();
		// The tag changes after the whitelabel file is read, e.g. productName "Mellera" gives
		// "Mellera_MiroidApplication". Log lines written while reading it use the old tag, while
		// the wake lock and WiFi lock tags use the new one.
		TAG = productName_+"_"+"MiroidApplication";

		// Built before the receiver is registered, because onReceive calls into lineHandler_,
		// contactsHandler_ and historyHandler_.
		lineHandler_ = new LineHandler(this, 0);
		endpointHandler_=new EndpointHandler(this,"sip");
		contactsHandler_ = new ContactsHandler(this);
		historyHandler_ = new HistoryHandler(this);
		chatsHandler_ = new ChatsHandler(this);
		notificationDevicesHandler_ = new NotificationDevicesHandler(this);
		bannerHandler_ = new BannerHandler(this);
		conferencesHandler_ = new ConferencesHandler(this,lineHandler_);
		guestCallHandler_ = new GuestCallHandler(this);
		
		
		// Screen, headset and phone state changes are forwarded to onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Forwards to this.onReceive so the broadcast logic stays a normal method of the
		// application.
		broadcastReceiver_ = new BroadcastReceiver(){@Override public void onReceive(Context context, Intent intent) {
			MiroidApplication.this.onReceive(context, intent);
		}};
		registerReceiver(broadcastReceiver_,intentFilter);
		
		// Keep the CPU awake while the application is running
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. It is released only in
		// exitApplication.
		cpuWakeLock_=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		cpuWakeLock_.acquire();
		
		// Following code is required for some specific android devices
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock_=wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The WiFi lock is taken only on devices that have no phone radio and whose manufacturer
		// string contains the fixed name checked here; on all other devices it is created but
		// never acquired.
		boolean needWiFiLock = tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE && Build.MANUFACTURER.toLowerCase().contains("amazon");
		if (needWiFiLock)
			wifiLock_.acquire();
		
		// Runs before the service starts, so the two settings flags are ready when the GUI first
		// asks for them.
		checkDeviceConfiguration();
		// Seeds the ring and PiP preferences before the core starts, so later reads find stored
		// values.
		readDefaultsFromAsset();
		
		// Startup continues in onMiroidServiceStarted, which receives the running service
		// instance.
		startService(new Intent(this,MiroidService.class));
		status_ = Status.WAITING_SERVICE_STARTUP;

		Log.i(TAG, "Initialized Java application.");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "LOW MEMORY. Total Memory Available: " + Runtime.getRuntime().totalMemory()
				+ "bytes" + " - Free Memory Availble: "
				+ Runtime.getRuntime().freeMemory());
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Only the WiFi lock is released here; the wake lock release is in exitApplication.
		if (wifiLock_.isHeld())
			wifiLock_.release();
		Log.i(TAG,"Terminating application...");
		unregisterReceiver(broadcastReceiver_);
		endpointHandler_.stop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Synchronized so that the service reference set and cleared by the service callbacks is seen
	 * consistently across threads.
	 */
	public synchronized MiroidService getMiroidService(){
	    return miroidService_;
	}

	public synchronized boolean isPendingCall() {
	    return originalReceivedStartupURI_!=null && !originalReceivedStartupURI_.equals("");
	}
	
	public synchronized void setOriginalPendingURI(String sUri){
	    originalReceivedStartupURI_=sUri;
	}

	public synchronized String getOriginalPendingURI(){
	    return originalReceivedStartupURI_!=null ? originalReceivedStartupURI_ : "";
	}

	/**
	 * If the CPU is supported, the SDK is initialised. Otherwise the status becomes
	 * UNSUPPORTED_ARCH_WARNING and the GUI refreshes to show it; the core is not started in that
	 * case.
	 */
	public synchronized void onMiroidServiceStarted(MiroidService service)
	{
		miroidService_=service;
		if (MelleraSDK.isSupportedCPU())
			initMelleraSDK();
		else {
			status_ = Status.UNSUPPORTED_ARCH_WARNING;
			syncGUI();
		}
	}
	
	public synchronized void onMiroidServiceDestroyed()
	{
		miroidService_=null;
	}
	
	/**
	 * When initSDK returns false, the status becomes SDK_INIT_FAILED. When it succeeds, the null
	 * check on core_ makes repeated calls start the core only once. The raw "V=<code>" string is
	 * sent before the listener is registered and the core is started.
	 */
	public void initMelleraSDK(){
		if(MelleraSDK.initSDK(this)) {
			if(core_==null){
				core_=MelleraSDK.getMelleraCoreSDK();
				// This default is kept if the package lookup fails.
				String versionCode="00000";
				try{
					PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
					// The version code is padded to five digits, so 42 becomes "00042" and the
					// core receives "V=00042".
					versionCode = String.format(Locale.US,"%05d",pi.versionCode);
				}catch(PackageManager.NameNotFoundException e){
					//ignore
				}
				core_.processCommand("V="+versionCode);
				// This id is attached to every later command by processCommand.
				appID_=core_.registerListener(this);
				core_.start();
				status_ = Status.INITIALIZING_CORE;
			}
		}
		else {
			status_ = Status.SDK_INIT_FAILED;
			syncGUI();
		}		
	}
	
	
	/**
	 * Loads companyName, customerName and productName from the "whitelabel" asset as Java
	 * properties. A key absent from the file gets its "...NotFound" value. Any error other than a
	 * missing file is logged, returns false and leaves the "[Unknown...]" defaults in place.
	 */
	private boolean readWhitelabel(){
		try{
			InputStream is = getAssets().open("whitelabel");
			Properties p = new Properties();
			p.load(is);
			companyName_ = p.getProperty("companyName","[CompanyNameNotFound]");
			customerName_ = p.getProperty("customerName","[CustomerNameNotFound]");
			productName_ = p.getProperty("productName","[ProductNameNotFound]");
			is.close();
		}catch(FileNotFoundException fnf){
			// A missing whitelabel asset means the fixed "Mellera" names. If the file exists but
			// lacks a key, the "...NotFound" value is used.
			companyName_ = "Mellera";
			customerName_ = "Mellera";
			productName_ = "Mellera";
		}
		catch(Exception e){
			Log.e(TAG, "Exception while reading \"whitelabel\" file: \"" + e.getMessage()+"\"");
			return false;
		}
		return true;
	}

	/**
	 * Reads default ring, flash, vibrator and PiP settings plus the login keyboard flag from
	 * "cfg_default.ini". A missing file silently keeps the values below. Boolean.parseBoolean
	 * treats anything other than "true" (any case) as false.
	 */
	private void readDefaultsFromAsset(){
		boolean ringer = true;
		boolean flasher = false;
		boolean vibrator = false;
		String pipPosition = "Bottom Right";
		try{
			InputStream is = getAssets().open("cfg_default.ini");
			Properties p = new Properties();
			p.load(is);
			ringer = Boolean.parseBoolean(p.getProperty("notificationRinger","true"));

			flasher = Boolean.parseBoolean(p.getProperty("notificationFlasher","false"));
			vibrator = Boolean.parseBoolean(p.getProperty("notificationVibrator","false"));
			login_keyboard_use_alphanum_ = Boolean.parseBoolean(p.getProperty("login_keyboard_use_alphanum", "true"));
			pipPosition = p.getProperty("pipPosition", pipPosition);
			is.close();
		}catch(FileNotFoundException fnf){
		}
		catch(Exception e){
			Log.e(TAG, "Exception while reading \"cfg_default.ini\" file: \"" + e.getMessage()+"\"");
		}

		// Asset values only fill keys that are not yet stored, so a user's later changes survive
		// restarts. For example, with no ini file and empty preferences, the stored values are
		// ringer true, flash false, vibrator false and "Bottom Right".
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains("internalMirialsdk_ringtone_audio"))
			editor.putBoolean("internalMirialsdk_ringtone_audio",ringer);
		if (!prefs.contains("internalMirialsdk_ringtone_flash"))
			editor.putBoolean("internalMirialsdk_ringtone_flash",flasher);
		if (!prefs.contains("internalMirialsdk_ringtone_vibrator"))
			editor.putBoolean("internalMirialsdk_ringtone_vibrator",vibrator);
		if (!prefs.contains("internalMirialsdk_pip_position"))
			editor.putString("internalMirialsdk_pip_position", pipPosition);
		// commit writes synchronously, so the keys exist before the core starts.
		editor.commit();

	}

	public String getCompanyName(){
		return companyName_;
	}

	public String getCustomerName(){
		return customerName_;
	}

	public String getProductName(){
		return productName_;
	}

	
	/**
	 * Returns "" when nothing was stored; surrounding whitespace is trimmed.
	 */
	public String getLastQuitReason(){
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		String lastQuitReason = prefs.getString(getString(R.string.key_quit_reason), "").trim();
		return lastQuitReason;
	}
	public String getLastErrorMsg(){
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		String lastErrorMsg = prefs.getString(getString(R.string.key_quit_additional_msg), "").trim();
		return lastErrorMsg;
	}
	
	/**
	 * Called by quit, so the reason survives the process exit that follows.
	 */
	public void setLastQuitReasonAndMsg(String lastQuitReason, String lastMsg){
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putString(getString(R.string.key_quit_reason), lastQuitReason);
		editor.putString(getString(R.string.key_quit_additional_msg), lastMsg);
		editor.commit();
	}
	
	
	/**
	 * The main activity is refreshed only while it is in the foreground. The chats activity is
	 * refreshed whenever one is registered.
	 */
	public synchronized void syncGUI(){
		if (mainActivity_!=null && mainActivity_.isForeground())
			mainActivity_.syncGUI();
		ChatsActivity chatsActivity = getChatsActivity();
		if (chatsActivity != null)
			chatsActivity.syncGui();
	}
	
	/**
	 * Three cases. With no main activity, it is started as a new task, from the service context
	 * when available or else from the application. With one in the background, it is started the
	 * same way, unless a details, settings or login screen covers it, in which case it is
	 * reordered to the front from itself. With one in the foreground, it is only refreshed.
	 */
	public synchronized void showMainActivity(boolean forceShow){
		if (mainActivity_==null){
			if (miroidService_!=null){
				Intent intent = new Intent(miroidService_, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				miroidService_.startActivity(intent);
			}
			else{
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		else if (!mainActivity_.isForeground()){
			boolean reorder = isMainActivityCovered();
			if (!reorder){
				if (miroidService_!=null){
					Intent intent = new Intent(miroidService_, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					miroidService_.startActivity(intent);
				}
				else{
					Intent intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			else{
				Intent intent = new Intent(mainActivity_, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mainActivity_.startActivity(intent);
			}
		}
		else if (mainActivity_.isForeground()){
			mainActivity_.syncGUI();
		}
	}
	
	/**
	 * Opens the main activity with a custom action and a contactUri extra. NEW_TASK is added only
	 * when starting from the application context, because that context is not an activity.
	 */
	public synchronized void showChatMessage(String contactUri){
		Intent intent;
		if (mainActivity_!=null)
			intent = new Intent(mainActivity_, MainActivity.class);
		else
			intent = new Intent(this, MainActivity.class);
		
		intent.setAction("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES");
		intent.putExtra("contactUri", contactUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if (mainActivity_!=null)
			mainActivity_.startActivity(intent);
		else{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Blocks up to 2000 ms until setChatsActivity has registered a chats activity. It returns as
	 * soon as one exists or the time is up. Each wake-up re-checks and waits only for the
	 * remaining time: if woken at 1500 ms with no activity, it waits 500 ms more. An interrupt is
	 * logged and the loop continues.
	 */
	public void waitChatActivityCreation(){
		long endTime = System.currentTimeMillis()+2000;
		synchronized(chatActivitySemaphore_){
			while(getChatsActivity()==null){
				long now = System.currentTimeMillis();
				if (now>=endTime)
					break;
				try {
					chatActivitySemaphore_.wait(endTime-now);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Wakes every thread blocked in waitChatActivityCreation so they re-check getChatsActivity.
	 */
	public void notifyChatActivityCreated(){
		synchronized(chatActivitySemaphore_){
			chatActivitySemaphore_.notifyAll();
		}
	}

	/**
	 * Does nothing if the login screen is already in front. Otherwise it opens LoginActivity from
	 * the main activity when one exists, or as a new task from the application.
	 */
	public void showLoginActivity(){
		if (loginActivity_!=null && loginActivity_.isForeground()){
			Log.i(TAG,"LoginActivity is just in foreground, discarding showLoginActivity.");
		}
		else{
			Intent intent;
			if (mainActivity_!=null)
				intent = new Intent(mainActivity_, LoginActivity.class);
			else
				intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			if (mainActivity_!=null){
				mainActivity_.startActivity(intent);
				Log.i(TAG,"Showing LoginActivity from MainActivity.");
			}
			else{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Log.i(TAG,"Showing LoginActivity from MiroidApplication.");
			}
		}	
	}
	
	public boolean isLoginKeyboardUseAlphanum(){
		return login_keyboard_use_alphanum_;
	}

	public boolean isWiFiPolicySettingsOk(){
		return isWiFiPolicySettingsOk_;
	}
	
	public boolean isBackgroundDataSettingsOk(){
		return isBackgroundDataSettingsOk_;
	}

	public boolean isWiFiPolicySettingsWarningShowed(){
		return isWiFiPolicySettingsWarningShowed_;
	}

	public void setIsWiFiPolicySettingsWarningShowed(boolean set){
		isWiFiPolicySettingsWarningShowed_ = set;
	}

	public boolean isBackgroundDataSettingsWarningShowed(){
		return isBackgroundDataSettingsWarningShowed_;
	}

	public void setIsBackgroundDataSettingsWarningShowed(boolean set){
		isBackgroundDataSettingsWarningShowed_ = set;
	}
	
	/**
	 * These return the stored object itself; a response replaces the field, so a caller holding an
	 * earlier object keeps the earlier snapshot.
	 */
	public synchronized JSONObject getAppInfo(){
		return jsonAppInfo_;
	}

	public synchronized JSONObject getLicenseInfo(){
		return jsonLicenseInfo_;
	}

	public synchronized JSONObject getCoreSettings(){
		return jsonCoreSettings_;
	}	

	private synchronized void setAppInfo(JSONObject obj){
		jsonAppInfo_ = obj;
	}
	
	private synchronized void setLicenseInfo(JSONObject obj){
		jsonLicenseInfo_ = obj;
	}

	private synchronized void setCoreSettings(JSONObject obj){
		jsonCoreSettings_ = obj;
	}	
	
	
	public GuestCallHandler getGuestCallHandler(){
		return guestCallHandler_;
	}	

	public BannerHandler getBannerHandler(){
		return bannerHandler_;
	}

	public LineHandler getLineHandler(){
		return lineHandler_;
	}
	
	public HistoryHandler getHistoryHandler(){
		return historyHandler_;
	}	
	
	public ContactsHandler getContactsHandler(){
		return contactsHandler_;
	}

	public EndpointHandler getEndpointHandler(){
		return endpointHandler_;
	}
	
	public ConferencesHandler getConferencesHandler(){
		return conferencesHandler_;
	}
	
	public synchronized void setMainActivity(MainActivity ac){
		mainActivity_=ac;
	}
	
	public synchronized MainActivity getMainActivity(){
		return mainActivity_;
	}

	public synchronized void setContactListActivity(ContactListActivity ac){
		contactListActivity_=ac;
	}	

	public synchronized ContactListActivity getContactListActivity(){
		return contactListActivity_;
	}
	
	public synchronized void setHistoryActivity(HistoryActivity ac){
		historyActivity_=ac;
	}	

	public synchronized HistoryActivity getHistoryActivity(){
		return historyActivity_;
	}

	
	public synchronized void setConferencesActivity(ConferencesActivity ac){
	    conferencesActivity_=ac;
	}   
	
	public synchronized ConferencesActivity getConferencesActivity(){
	    return conferencesActivity_;
	}

	public synchronized DetailsActivity getDetailsActivity() {
		return detailsActivity_;
	}

	public synchronized void setDetailsActivity(DetailsActivity activity) {
		detailsActivity_ = activity;
	}

	public synchronized SettingsActivity getSettingsActivity() {
		return settingsActivity_;
	}

	public synchronized void setSettingsActivity(SettingsActivity settingsActivity) {
		settingsActivity_ = settingsActivity;
	}

	/**
	 * Returns null when the settings contain no "sip_alias".
	 */
	public String getMySipAlias(){
		return (jsonCoreSettings_!=null) ? jsonCoreSettings_.optString("sip_alias",null) : null;
	}

	public String getMyDomain(){
		String domain = getMySipAlias();
		if (domain!=null){
			int atIndex = domain.lastIndexOf('@');
			if (atIndex>=0)
				domain = domain.substring(atIndex+1);
		}
		return domain;
	}

	public String getMyDisplayName(){
		return (jsonCoreSettings_!=null) ? jsonCoreSettings_.optString("sip_displayName",null) : null;
	}
	
	/**
	 * Returns "" when the core settings contain no contactID.
	 */
	public String getMyContactId() {
		return jsonCoreSettings_.optString("contactID","");
	}
	
	public GuiStatusStore getGuiStatusStore(){
		return guiStatusStore_;
	}
	
	public synchronized LoginActivity getLoginActivity() {
		return loginActivity_;
	}

	public synchronized void  setLoginActivity(LoginActivity ac){
		loginActivity_=ac;
	}

	public synchronized ChatsActivity getChatsActivity() {
		return chatsActivity_;
	}

	public synchronized void  setChatsActivity(ChatsActivity ac){
		chatsActivity_=ac;
	}

	public ChatsHandler getChatsHandler(){
		return chatsHandler_;
	}
	
	public Status getStatus(){
		return status_;
	}

	public AuthenticationStatus getAuthStatus(){
		return authStatus_;
	}

	public String getLastPhoneState() {
		return lastPhoneState_;
	}

	public boolean isDialstringDefaultAlphanumeric(){
		return jsonCoreSettings_.optBoolean("dialstringDefaultAlphanum",true);
	}

	public boolean getDefaultMicMutedOnCall(){
		return jsonCoreSettings_.optBoolean("micDefaultMutedOnCall",false);
	}

	/**
	 * Falls back to 384000 until the core settings provide a value.
	 */
	public int getDefaultCellBandwidth(){
		return jsonCoreSettings_.optInt("defaultCellBandwidth",384000);
	}

	/**
	 * True when the receive preference array contains the exact string "H264"; ["VP8","H264"]
	 * gives true. A missing array gives false. The encoder check below does the same for the
	 * transmit array.
	 */
	public boolean isHardwareCodecH264DecoderEnabled(){
		JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoRxPreference");
		try {
			for ( int i=0 ; value!=null && i<value.length() ; i++ ) {
				if (value.getString(i).equals("H264"))
					return true;
			}
		} catch (JSONException e){
			Log.e(TAG, "JSONException in isHardwareCodecH264DecoderEnabled:"+e.getMessage());
		}
		return false;
	}
	public boolean isHardwareCodecH264EncoderEnabled(){
		JSONArray value = jsonCoreSettings_.optJSONArray("capClassesVideoTxPreference");
		try {
			for ( int i=0 ; value!=null && i<value.length() ; i++ ) {
				if (value.getString(i).equals("H264"))
					return true;
			}
		} catch (JSONException e){
			Log.e(TAG, "JSONException in isHardwareCodecH264EncoderEnabled:"+e.getMessage());
		}
		return false;
	}


	/**
	 * Does not quit by itself. It stores the message, sets QUIT_ASAP and brings the main activity
	 * forward so the message can be shown.
	 */
	public void quitAsap(String message){
		quitAsapMessage_ = message;
		status_ = Status.QUIT_ASAP;
		showMainActivity(false);
	}
	
	public String getQuitAsapMessage(){
		return quitAsapMessage_;
	}
	
	/**
	 * Parses the event, handles the app-level cases first, then passes it to each handler in a
	 * fixed order, then to the main activity, then to the one-shot listeners. A missing "details"
	 * object or other JSON error aborts the rest of the dispatch, but syncGUI at the end still
	 * runs.
	 */
	@Override
	public void onEvent(String event, String strJsonEvent){
		try {
			JSONObject jsonEvent = new JSONObject(strJsonEvent);
			if (!jsonEvent.has("event")){
				Log.e(TAG, "INTERNAL ERROR: Unexpected JSON message (not an event): "+strJsonEvent);
				return;
			}
			String strEvent=jsonEvent.getString("event");
			final JSONObject jsonDetails = jsonEvent.getJSONObject("details");
			// A successful license load starts the app info, license info and translation
			// requests. Any other notification quits without restart.
			if (strEvent.equals("startupLicenseNotification")){
	    		String notification = jsonDetails.getString("notification");
	    		if (notification.equals("loadSuccessful")){
	    			requestAppInfo();
	    			requestLicenseInfo();
					updateCoreTranslations();
	    		}
	    		else {
	    			Log.e(TAG, "License error: "+notification);
	    			quit(false, "LICENSE_ERROR", "");
	    		}
	    	}
			else if (strEvent.equals("softwareUpdateNotification")){
				handle_softwareUpdateNotification(jsonDetails);
			}
			else if (strEvent.equals("applicationNotification")){
				handle_applicationNotification(jsonDetails);
			}
			else if (strEvent.equals("authenticationNotification")){
				handle_authenticationNotification(strEvent,jsonDetails);
			}
			else if (strEvent.equals("systemWarning")){
				// Guarded by the lock on this because popOldestSystemWarningJO may run on another
				// thread.
				synchronized (this) {
					jsonLastSystemWarns_.add(jsonEvent);
				}
			}
			else if (strEvent.equals("systemError")){
				status_ = Status.SYSTEM_ERROR;
				jsonLastSystemError_ = jsonEvent;
				showMainActivity(false);
			}
			else if (strEvent.equals("provisioningError")){
				status_ = Status.PROVISIONING_ERROR;
				jsonLastProvisioningError_ = jsonEvent;
				showMainActivity(false);
			}
			else if (strEvent.equals("callNotification")){
				String strType = jsonDetails.getString("type");
				if ( strType.equals("STATE_INCOMING") || strType.equals("STATE_DIALTONE")){
					// An incoming call that arrives while the cellular phone is ringing or
					// off-hook is dropped. An incoming call while the phone is idle, or a dial
					// tone, brings the main activity forward.
					if (strType.equals("STATE_INCOMING") && !getLastPhoneState().equals(TelephonyManager.EXTRA_STATE_IDLE))
						lineHandler_.dropCall(true);
					else
						showMainActivity(false);
				}
			}
			else if (strEvent.equals("onRedirectRequest")){
				lineHandler_.setRedirectDestination(jsonDetails.getString("destination"));
				lineHandler_.setRedirectCtx(jsonDetails.getString("ctx"));
			}
			else if (strEvent.equals("coreSettingsNotification")){
				// Both "available" and "updated" trigger a fresh getCoreSettings, whose response
				// replaces the cached settings.
				if (jsonDetails.optString("notification", "").equals("available") || jsonDetails.optString("notification", "").equals("updated"))
					requestCoreSettings();
			}
			else if (strEvent.equals("coronerEvent")){
				// Runs on the main thread because it starts an email intent or shows a toast. A
				// "report" sends the report file by email, "failed" shows a toast, and "info" is
				// only logged.
				runOnMainThread(new Runnable(){@Override public void run() {
					if (jsonDetails.has("report")) {
						String subject = getString(R.string.diagnostic_report_email_subject);
						String body = getString(R.string.diagnostic_report_email_body);
						String date = DateFormatter.formatterDate_.format(new Date());
						String appName = getString(R.string.app_name);
						String version = "0.0.0-00000";
						try {
							PackageInfo pi=getPackageManager().getPackageInfo(MiroidApplication.this.getPackageName(), 0);
							version = pi.versionName+"-"+pi.versionCode;
						} catch (PackageManager.NameNotFoundException e) {
						}
						// Placeholders such as $VERSION$ are escaped for the regex. The version
						// text is versionName and versionCode joined by a hyphen, or the
						// "0.0.0-00000" default if the package lookup fails.
						subject = subject.replaceAll("\\$VERSION\\$", version).replaceAll("\\$DATE\\$", date).replaceAll("\\$APPLICATION_NAME\\$", appName);
						body = body.replaceAll("\\$VERSION\\$", version).replaceAll("\\$DATE\\$", date).replaceAll("\\$APPLICATION_NAME\\$", appName);
						body = body.replaceAll("\\$ANDROID_MODEL\\$", Build.MANUFACTURER+" "+Build.MODEL);
						body = body.replaceAll("\\$ANDROID_VER\\$", Build.VERSION.RELEASE);
						Intents.sendEmailWithAttachment(getApplicationContext(), subject, body, jsonDetails.optString("report"));
					}
					else if (jsonDetails.has("failed")) {
						ToastNotification.show(mainActivity_, getString(R.string.diagnostic_report_gen_failed), Toast.LENGTH_LONG);
					}
					else if (jsonDetails.has("info")) {
						Log.d(TAG,"Coroner state: "+jsonDetails.optString("info"));
					}
				}});
			}
			
			// Checked before endpointHandler_.onEvent runs below, so it fires only when the
			// endpoint moves into REGISTERED. It refreshes the settings and re-sends the idle and
			// publish-blocked state to the server.
			if (strEvent.equals("endpointNotification") && jsonDetails.getString("type").equals("STATUS_REGISTERED") && endpointHandler_.getRegisterStatus()!=EndpointHandler.EndpointStatus.REGISTERED){
				requestCoreSettings();
				updateIdleState();
				updatePublishBlockedState();
			}

			lineHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			endpointHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			contactsHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			historyHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			chatsHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			notificationDevicesHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);
			conferencesHandler_.onEvent(strEvent, jsonDetails, strJsonEvent);

			MainActivity mainActivity = getMainActivity();
			if (mainActivity!=null)
				mainActivity.onEvent(strEvent, jsonDetails, strJsonEvent);
			// After a listener is removed, i is decremented so the element that moved into its
			// slot is not skipped. With three listeners and index 1 removed, the next check is the
			// former index 2.
			synchronized (this) {
				for(int i=0;i<oneShotListeners_.size();i++){
					OneShotListenerHandler h = oneShotListeners_.get(i);
					h.onEvent(strEvent, jsonDetails, strJsonEvent);
					if (h.isHandled()){
						oneShotListeners_.remove(i);
						i--;
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception processing JSON event:" + e.getMessage());
		} 
		syncGUI();
	}

	/**
	 * A response without "command" only refreshes the GUI. Otherwise "seqN" and "result" are
	 * required. The app-level cases run first, then the activities, handlers, main activity and
	 * one-shot listeners are passed the response, in the same way as onEvent.
	 */
	@Override
	public void onResponse(String strResponse, String strJsonResponse){
		try {
			JSONObject jsonEvent = new JSONObject(strJsonResponse);
			if (!jsonEvent.has("command")){
				syncGUI();
				return;
			}
			String strCommand=jsonEvent.getString("command");
			int seqNum = jsonEvent.getInt("seqN");
			final JSONObject jsonResult = jsonEvent.getJSONObject("result");
			if (strCommand.equals("quit")){
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll(); 
				if (miroidService_!=null)
					miroidService_.stopSelf();
				mainThreadHandler_.post(new Runnable(){@Override public void run() {
					exitApplication();
				}});
			}
			else if (strCommand.equals("makeCall")){
			}
			else if (strCommand.equals("getAppInfo")){
				setAppInfo(jsonEvent.getJSONObject("result"));
			}
			else if (strCommand.equals("getLicenseInfo")){
				setLicenseInfo(jsonEvent.getJSONObject("result"));
			}
			else if (strCommand.equals("setCoreSettings")){
				// After settings are applied, they are read back so the cached copy matches what
				// the core holds.
				requestCoreSettings();
			}
			else if (strCommand.equals("getCoreSettings")){
				// On error, the cached settings stay unchanged.
				if (jsonResult.has("error")){
					Log.w(TAG, "Failed getCoreSettings, returned error  \"" + jsonResult.getString("error")+"\".");
				}
				else if (jsonResult.has("coreSettings")){
					JSONObject jsonCoreSettings = jsonResult.getJSONObject("coreSettings");
					// The new settings must be stored first, because
					// setDefaultAndNonConfigurablePreference reads them through getCoreSettings.
					setCoreSettings(jsonCoreSettings);
					setCurrentUserDisplayName(jsonCoreSettings.optString("sip_displayName",""));
					setDefaultAndNonConfigurablePreference();
					bannerHandler_.onNewCoreSettings(jsonCoreSettings);
				}				
			}
			else if (strCommand.equals("performAuthentication")){
				// A WrongParameter error on "server" shows the server-connection message, and any
				// other error shows the username message. With no login screen open, one is opened
				// instead.
				if (jsonResult.has("error")) {
					final String passwordRecoveryURL = jsonResult.optString("passwordRecoveryURL", null);
					if(loginActivity_ != null &&
							jsonResult.optString("error", "").equals("WrongParameter") &&
							jsonResult.optString("paramName", "").equals("server")){
						loginActivity_.onLoginFailed(getString(R.string.login_text_error_invalid_server_connection), passwordRecoveryURL);
					}
					else if(loginActivity_ != null){
						loginActivity_.onLoginFailed(getString(R.string.login_text_error_username), passwordRecoveryURL);
					}
					else {
						showLoginActivity();
					}
					Log.w(TAG, "Failed performAuthentication, returned error  \"" + jsonResult.getString("error")+"\".");
				}
			}
			if (contactListActivity_!=null)
				contactListActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			if (historyActivity_!=null)
				historyActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
		    if (conferencesActivity_!=null)
		    	conferencesActivity_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			contactsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			historyHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			lineHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			chatsHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			notificationDevicesHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			conferencesHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			endpointHandler_.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);

			MainActivity mainActivity = getMainActivity();
			if (mainActivity!=null)
				mainActivity.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
			synchronized (this) {
				for(int i=0;i<oneShotListeners_.size();i++){
					OneShotListenerHandler h = oneShotListeners_.get(i);
					h.onResponse(strCommand, seqNum, jsonResult, strJsonResponse);
					if (h.isHandled()){
						oneShotListeners_.remove(i);
						i--;
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception processing JSON response:" + e.getMessage());
		}
		syncGUI();
	}

	public void logoff()
	{
		quit(true, "USER_LOGOFF", "");
	}

	/**
	 * Sets the quitting flags, tells the video composer to quit and stores the reason. While a
	 * headset is plugged, it first sends the stored AEC preference to the core. It then sends
	 * quit, clears notifications and stops the service. exitApplication runs either from the quit
	 * response or from the thread below after 3000 ms, whichever comes first; System.exit then
	 * ends the process.
	 */
	public void quit(boolean andRestart, String quitReason, String additionalErrorMsg) {
		try {
			isQuitting_ = true;
			activateRestart_=andRestart;
			VideoComposerBridge v=VideoComposerBridge.getInstance();
			if(v!=null)v.signalQuit();
			setLastQuitReasonAndMsg(quitReason, additionalErrorMsg);
			// Plugging a headset forces AEC off in the core (see onReceive), so the stored
			// preference is sent before quitting.
			if (isHeadsetPlugged_){
				SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
				try {
					JSONObject newSettings = new JSONObject();
					newSettings.put("useAEC",prefs.getBoolean("software_aec_enable", false));
					saveCoreSettings(newSettings);
				} catch (JSONException e){
					Log.e(TAG, "JSON Exception, message: \""+ e.getMessage()+"\".");
				}
			}
			JSONObject json=new JSONObject();
			json.put("command", "quit");
			JSONObject jsonParams=new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancelAll();
			if (miroidService_!=null)
				miroidService_.stopSelf();
			Thread th = new Thread(new Runnable(){@Override public void run() {
				try {
					Thread.sleep(3000);
					exitApplication();
				} catch (InterruptedException e) {
					//do nothing
				}
			}});
			th.start();
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}
	
	/**
	 * Closes the activities and releases the wake lock. When a restart was requested, it turns off
	 * autologin, so the relaunch asks for credentials, and sets an alarm that starts MainActivity
	 * 500 ms later. It then ends the process.
	 */
	public synchronized void exitApplication(){
		closeAllActivities();
		Log.e(TAG,"Forcing quit.");
		if (cpuWakeLock_.isHeld())
			cpuWakeLock_.release();
		if (activateRestart_){
			// discard autologin
			SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.key_login_autologin), false);
			editor.commit();
		
	  		Intent i = new Intent(getApplicationContext(), MainActivity.class);
	  		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT with the fixed request code 3333 replaces any earlier pending
			// relaunch, and FLAG_ONE_SHOT lets it fire once.
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 3333, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, 500);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
		System.exit(0);
	}
	
	public void closeAllActivities(){
		if (loginActivity_!=null)
			loginActivity_.finish();
		if (contactListActivity_!=null)
			contactListActivity_.finish();
		if (historyActivity_!=null)
			historyActivity_.finish();
		if (conferencesActivity_!=null)
			conferencesActivity_.finish();
		if (detailsActivity_!=null)
			detailsActivity_.finish();
		if (settingsActivity_!=null)
			settingsActivity_.finish();
		// The quitting dialog is dismissed before the main activity finishes.
		if (mainActivity_!=null){
			mainActivity_.dismissQuittingDialog();
			mainActivity_.finish();
		}
	}
	
	public boolean isQuitting(){
		return isQuitting_;
	}

	/**
	 * Sets AUTHENTICATING and sends the credentials. The password is encrypted with the SDK's
	 * session encryption, the realm is a fixed string, the server is included only when a server
	 * address is required, and authType is chosen by isClearSeaClient. Results arrive as
	 * authenticationNotification events or as a performAuthentication error response.
	 */
	public void performAuthentication(String username, String password,
			String server) {
		status_ = Status.AUTHENTICATING;
		try {
			JSONObject json=new JSONObject();
			json.put("command", "performAuthentication");
			JSONObject jsonParams=new JSONObject();
			jsonParams.put("username", username);
			jsonParams.put("encPasswd", MelleraCoreSDK.sessionEncryptString(password));
			jsonParams.put("realm", "auth.example");
			if(isAuthenticationRequiresServerAddress())
				jsonParams.put("server", server);
			if(isClearSeaClient())
				jsonParams.put("authType", "clearsea");
			else 
				jsonParams.put("authType", "mcs");

			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}

	/**
	 * The result is stored by the getAppInfo branch of onResponse; requestLicenseInfo works the
	 * same way for getLicenseInfo.
	 */
	public void requestAppInfo(){
		try {
			JSONObject json=new JSONObject();
			json.put("command", "getAppInfo");
			JSONObject jsonParams=new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}		
	}
	
	public void requestLicenseInfo(){
		try {
			JSONObject json=new JSONObject();
			json.put("command", "getLicenseInfo");
			JSONObject jsonParams=new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}		
	}

	public void showVideoTab() {
		if (mainActivity_!=null)
			mainActivity_.selectTab("view");
	}

	/**
	 * Called with the idle state by updatePublishBlockedState: true while the screen is off.
	 */
	public void setPublishBlocked(boolean block){
		try{
			JSONObject json=new JSONObject();
			json.put("command", "setPublishBlocked");
			JSONObject jsonParams=new JSONObject();
			jsonParams.put("block", block);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}		
	}

	public void requestCoreSettings(){
		try{
			JSONObject json=new JSONObject();
			json.put("command", "getCoreSettings");
			JSONObject jsonParams=new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}

	
	/**
	 * A null argument sends an empty settings object. reinitEndpoints is always true. The response
	 * triggers requestCoreSettings, so the cache is refreshed afterwards.
	 */
	public void saveCoreSettings(JSONObject newSettings){
		try{
			if(newSettings==null) newSettings=new JSONObject();
			JSONObject json=new JSONObject();
			json.put("command", "setCoreSettings");
			JSONObject jsonParams=new JSONObject();
			jsonParams.put("coreSettings",newSettings );
			jsonParams.put("reinitEndpoints",true );
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}		
	}

	/**
	 * idleMillis is how long the client has been idle, or 0 when awake; see updateIdleState.
	 */
	public void notifyIdle(boolean isIdle, long idleMillis){
		Log.d(TAG,"Notify idle state to the server with follow parameters: isIdle: "+isIdle+" idleMillis: "+idleMillis+".");
		try {
			JSONObject json=new JSONObject();
			json.put("command", "notifyIdle");
			JSONObject jsonParams=new JSONObject();
			jsonParams.put("isIdle", isIdle);
			jsonParams.put("idleMillis", idleMillis);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}		
	}


	/**
	 * The report file is named after the app name with spaces made underscores, e.g. "My App"
	 * gives "My_App.coroner" in the external storage root. Progress and the finished report come
	 * back as coronerEvent.
	 */
	public void startCoroner() {
		String filename = (getString(R.string.app_name)+".coroner").replace(' ', '_');
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + filename;
		Log.d(TAG,"Start coroner at"+path+".");
		try {
			JSONObject json=new JSONObject();
			json.put("command", "startCoroner");
			JSONObject jsonParams=new JSONObject();
			jsonParams.put("reportFile", path);
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}		
	
	
	public void stopCoroner() {
		Log.d(TAG,"Stop coroner.");
		try {
			JSONObject json=new JSONObject();
			json.put("command", "stopCoroner");
			JSONObject jsonParams=new JSONObject();
			json.put("params", jsonParams);
			processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}
	
	// *************************************************** //
	// ********* EVENT AND RESPONSE HANDLERS *********** //
	// ************************************************* //
	
	private void handle_softwareUpdateNotification(JSONObject jsonDetails){
		// A forced update sets CREDENTIALS_REQUIRED and shows the required version on the login
		// screen, using latestVersion when minRequiredVersion is empty (min "" and latest "5.1"
		// shows "5.1"). A non-forced update is skipped by sending skipUpdate to the core.
		try {
			boolean forced = jsonDetails.optBoolean("forced",false);
			if (forced){
				status_ = Status.CREDENTIALS_REQUIRED;
				if(loginActivity_ != null) {
					String minVersion = jsonDetails.getString("minRequiredVersion");
					String latestVersion = jsonDetails.getString("latestVersion");
					String s= (minVersion.length()==0) ? latestVersion : minVersion;
					loginActivity_.onLoginFailed(String.format(getString(R.string.login_text_mandatory_update),s), jsonDetails.optString("passwordRecoveryURL", null));
				}
			}
			else {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("command", "skipUpdate");
				JSONObject jsonParams = new JSONObject();
				jsonObj.put("params", jsonParams);
				processCommand(jsonObj);
			}
		}catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}
	
	private void handle_authenticationNotification(String event, JSONObject jsonDetails){
		// On success the auth state becomes AUTHENTICATED and CREDENTIALS_REQUIRED goes back to
		// INITIALIZING_CORE. Any other notification while AUTHENTICATED logs off. Otherwise the
		// first failure retries with the stored credentials if autologin is on, and later failures
		// show an error on the login screen.
		try {
	    	if (jsonDetails!=null)
	    	{
	    		String notification = jsonDetails.getString("notification");
	    		if (notification.equals("authenticationSuccessful"))
	    		{
	    			authStatus_ = AuthenticationStatus.AUTHENTICATED;
	    			if (status_ == Status.CREDENTIALS_REQUIRED)
	    				status_=Status.INITIALIZING_CORE;

	    			if(loginActivity_ != null)
		    			loginActivity_.onLoginSuccessful();
	    		}
	    		else
	    		{
	    			String requiredAuthType = jsonDetails.optString("requiredAuthType", "");
	    			if(requiredAuthType.length() > 0)
	    				authType_ = requiredAuthType;
	    			if (authStatus_ == AuthenticationStatus.AUTHENTICATED)
	    				logoff();
	    			else {
	    				// Keeps the previous value when the notification has no isServerRequired
	    				// flag.
	    				authenticationRequiresServerAddress_ = jsonDetails.optBoolean("isServerRequired",authenticationRequiresServerAddress_);
	    				// Both flags are read before authStatus_ is overwritten. From
	    				// NOT_AUTHENTICATED, useCache is true and loginFailed false; a second
	    				// failure gives the reverse.
	    				boolean useCache = authStatus_ == AuthenticationStatus.NOT_AUTHENTICATED;
	    				boolean loginFailed = authStatus_ == AuthenticationStatus.INVALID_AUTHENTICATION;
	    				authStatus_ = AuthenticationStatus.INVALID_AUTHENTICATION;
	    				SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
	    				boolean autologin=prefs.getBoolean(getString(R.string.key_login_autologin), false);
	    				String username = prefs.getString(getString(R.string.key_login_username), "");
	    				String password = prefs.getString(getString(R.string.key_login_password), "");
	    				String server = prefs.getString(getString(R.string.key_login_server), "");
	    				// Auto-retry needs the first failure, autologin on and a non-empty stored
	    				// username. Otherwise credentials are required from the user.
	    				if (useCache && autologin && !(username.isEmpty()))
	    					performAuthentication(username, password, server);
	    				else {
	    					status_ = Status.CREDENTIALS_REQUIRED;
	    					if (loginFailed && loginActivity_ != null){
	    						boolean isGuest = getGuestCallHandler().isGuestLogin();
	    						String errorMsg;
			    				// Network and server-state failures take priority, then account
			    				// reason codes, then the guest case, then the generic username
			    				// message.
			    				if (notification.equals("networkFailure"))
					    				errorMsg = getString(R.string.login_text_error_invalid_server_connection);
					    			else if (notification.equals("serverConnectionFailure"))
					    				errorMsg = getString(R.string.login_text_error_invalid_server_connection);
					    			else if (notification.equals("invalidServerVersion"))
					    				errorMsg = getString(R.string.login_text_error_invalid_server_version);
				                    else if (notification.equals("invalidServerPlatform"))
					    				errorMsg = getString(R.string.login_text_error_invalid_server_platform);
				                    else if (jsonDetails.optString("errorReasonCode","").equalsIgnoreCase("ACCOUNT_GROUP_DISABLED"))
					    				errorMsg = getString(R.string.login_text_error_username);
				                    else if (jsonDetails.optString("errorReasonCode","").equalsIgnoreCase("ACCOUNT_EXPIRED"))
				                        errorMsg = getString(R.string.login_text_error_user_expired);
				                    else if (isGuest)
				                    	errorMsg = getString(R.string.guestcall_not_supported_text);
				                    else
	    		    					errorMsg = getString(R.string.login_text_error_username);
			    		    		// Guest logins report through onGuestCallFailed, so no
			    		    		// password-recovery link is passed.
			    		    		if (isGuest)
				    		    		loginActivity_.onGuestCallFailed(errorMsg);
			    		    		else
			    		    			loginActivity_.onLoginFailed(errorMsg, jsonDetails.optString("passwordRecoveryURL", null));
			    		    		if(jsonDetails.has("accountValidationURL")){
			    		    			loginActivity_.showValidateAccount(jsonDetails.optString("accountValidationURL"));
			    		    		}
			    		    		if(jsonDetails.has("onlineHelpURL")){
			    		    			loginActivity_.showOnlineHelpURL(jsonDetails.optString("onlineHelpURL"));
			    		    		}
	    					}
	    					else
	    						showLoginActivity();
	    				}
	    			}
	    		}
	    	}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		} 
	}

	private void handle_applicationNotification(JSONObject jsonDetails)
	{
		try
		{
			String notification = jsonDetails.getString("notification");
			// initCompleted marks startup as successful, then requests core settings and the
			// notification devices.
			if (notification.equals("initCompleted"))
			{
				status_ = Status.INITIALIZATION_SUCCESSFUL;
				requestCoreSettings();
				notificationDevicesHandler_.getNotificationDevices();
			}
			else if (notification.equals("requestUserSettings")){
				try{
					JSONObject json=new JSONObject();
					json.put("command", "setUserSettings");
					JSONObject jsonUserSettings = new JSONObject();
					// All three values come from methods that currently return true.
					jsonUserSettings.put("enablePresence",isPresenceSupported());
					jsonUserSettings.put("enableInstantMsg",isChatSupported());
					jsonUserSettings.put("useInstantMsgEncryption", isInstantMsgEncryptionSupported());
					JSONObject jsonParams=new JSONObject();
					jsonParams.put("userSettings", jsonUserSettings);
					json.put("params", jsonParams);
					processCommand(json);
				} catch (JSONException e) {
					Log.e(TAG, "JSONException: "+e.getMessage());
				}
			}
			else if(notification.equals("guiPositionChanged")) {
				String value = jsonDetails.getString("value");
				GuiPosition pos = null;
				try {
					// valueOf throws for unknown names, which leaves pos null.
					pos = GuiPosition.valueOf(value);
				} catch (IllegalArgumentException e) {
					// Not a GuiPosition name: reported below as not supported.
				}
				if(pos != null){
					switch(pos){
					case FRONT:
						showMainActivity(true);
						break;
					case BACK:
						//do nothing!
						break;
					default:
						Log.i(TAG, "Gui Position ["+value+"] not handled.");
						break;
					}
				}
				else {
					Log.e(TAG, "Gui Position ["+value+"] not supported.");
				}
			}
		}
		catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}
	
	public JSONObject getLastSystemErrorJO(){
		return jsonLastSystemError_;
	}
	
	/**
	 * Removes and returns the oldest warning, or null when the queue is empty.
	 */
	public synchronized JSONObject  popOldestSystemWarningJO(){
		return (jsonLastSystemWarns_.size()>0) ? jsonLastSystemWarns_.remove(0) : null ;
	}
	
	public JSONObject getLastProvisioningErrorJO(){
		return jsonLastProvisioningError_;
	}
	
	public boolean isAuthenticationRequiresServerAddress() {
		return authenticationRequiresServerAddress_;
	}

	/**
	 * True when the product name matches either of two fixed names, ignoring case, or when the
	 * server demanded that auth type.
	 */
	public boolean isClearSeaClient(){
		return productName_.equalsIgnoreCase("clearsea") || productName_.equalsIgnoreCase("lifesizeclearsea") || authType_.equals("clearsea");
	}

	public boolean isMelleraItalyBased(){
		return productName_.equalsIgnoreCase("mirialitalybased");
	}
	
	public boolean isPresenceSupported(){
		return true;
	}
	
	public boolean isInstantMsgEncryptionSupported(){
		return true;
	}
	
	/**
	 * False until the core settings contain enablePresence set to true.
	 */
	public synchronized boolean isPresenceEnabled(){
		return isPresenceSupported() && jsonCoreSettings_.optBoolean("enablePresence",false);
	}
	
	public boolean isChatSupported(){
		return true;
	}
	
	public boolean isChatEnabled(){
		return isChatSupported() && jsonCoreSettings_.optBoolean("enableInstantMsg",false);
	}
	
	public boolean isConferencingEnabled(){
		// A missing key gives -1; an API version of 1 gives false and 2 or higher gives true.
		return jsonCoreSettings_.optInt("cssAPIversion_conferencing", -1) >=2;
	}
	
	public boolean isHeadsetPlugged(){
		return isHeadsetPlugged_;
	}
	
	/**
	 * Records whether background data is allowed and whether WiFi is set never to sleep. Only
	 * WIFI_SLEEP_POLICY_NEVER counts as OK.
	 */
	public void checkDeviceConfiguration(){
		// check the background data settings
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		isBackgroundDataSettingsOk_ = cm.getBackgroundDataSetting();

		isWiFiPolicySettingsOk_ = false;
		// If the setting cannot be read, wifiPolicy stays WIFI_SLEEP_POLICY_DEFAULT, so the policy
		// is reported as not OK.
		int wifiPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		try {
			wifiPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG,"Failed to retreive Wifi sleep policy configuration.");
		}
		// check the wifi policy settings
		isWiFiPolicySettingsOk_ = wifiPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER;
	}
	
	/**
	 * Returns the sequence number given to the command, or -1 when there is no core. The first
	 * command sent gets 0. The number is used up even if sending throws. A call to the core that
	 * takes over 1000 ms is logged as a warning.
	 */
	public synchronized int processCommand(JSONObject jsonObject){
		int sn=-1;
		if (core_==null){
			Log.e(TAG, "Tried to process a command without core, ignore command ["+jsonObject.toString()+"].");
		}
		else{
			final long startMs = System.currentTimeMillis();
			sn = seqNum_;
			String jsonString;
			++seqNum_;
			try {
				// The core uses appID and seqN to tie its responses to this listener and request.
				jsonObject.put("appID", appID_);
				jsonObject.put("seqN", sn);
				jsonString = jsonObject.toString();
				core_.processCommand(jsonString);
			} catch (Exception ex) {
				Log.e(TAG,"Exception: "+ex.getMessage());
			}
			long delta=System.currentTimeMillis()-startMs;
			if (delta>1000){
				Log.w(TAG, "Native core required "+delta+" ms to process command ["+jsonObject.toString()+"].");
			}
		}
		return sn;
	}
	
	/**
	 * The listener is added before the command is sent, and both happen under the lock on this, so
	 * the response loop in onResponse, which takes the same lock, cannot skip it.
	 */
	public synchronized int processCommand(JSONObject jsonObject, CoreResponseReceiver receiver){
		OneShotListenerHandler oneShot = new OneShotListenerHandler(receiver);
		oneShotListeners_.add(oneShot);
		return processCommand(jsonObject);
	}
	
	public void runOnMainThread(Runnable runnable){
		mainThreadHandler_.post(runnable);
	}
	
	public void runOnMainThreadDelayed(Runnable runnable, int delayMillis){
		mainThreadHandler_.postDelayed(runnable,delayMillis);
	}

	/**
	 * True when a details, settings or login activity is in the foreground, in which case
	 * showMainActivity reorders the existing main activity instead of starting it again.
	 */
	private boolean isMainActivityCovered(){
		boolean covered = false;
		DetailsActivity detailsActivity = getDetailsActivity();
		if (detailsActivity!=null && detailsActivity.isForeground())
			covered = true;
		SettingsActivity settingsActivity = getSettingsActivity();
		if (settingsActivity!=null && settingsActivity.isForeground())
			covered = true;
		LoginActivity loginActivity = getLoginActivity();
		if (loginActivity!=null && loginActivity.isForeground())
			covered = true;
		return covered;
	}
	
	/**
	 * Sends localized strings for text that the native core shows itself. The camera on and off
	 * labels map to the privacy-mode off and on strings respectively.
	 */
	private void updateCoreTranslations(){
		try {
		JSONObject json=new JSONObject();
		json.put("command", "setCoreTranslations");
		JSONObject translations=new JSONObject();
		translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE", getString(R.string.oncall_dialog_message));
		translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP", getString(R.string.oncall_dialog_drop));
		translations.put("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN", getString(R.string.oncall_dialog_return));
		translations.put("INCALL_MENU_DROP", getString(R.string.incall_menu_drop));
		translations.put("INCALL_MENU_MIC_ON", getString(R.string.incall_menu_mic_on));
		translations.put("INCALL_MENU_MIC_OFF", getString(R.string.incall_menu_mic_off));
		translations.put("INCALL_MENU_CAMERA_ON", getString(R.string.incall_menu_privacy_mode_off));
		translations.put("INCALL_MENU_CAMERA_OFF", getString(R.string.incall_menu_privacy_mode_on));
		translations.put("INCALL_MENU_KEYPAD", getString(R.string.incall_menu_keypad));
		translations.put("INCALL_MENU_FECC", getString(R.string.incall_menu_dpad));
		translations.put("INCALL_MENU_SWITCH_CAMERA", getString(R.string.incall_menu_switch_camera));
		translations.put("ANDROID_CAMERA_ERROR_NOT_AVAILABLE", getString(R.string.error_camera_not_available));
		translations.put("INCALL_MENU_PIP_ON", getString(R.string.incall_menu_pipon));
		translations.put("INCALL_MENU_PIP_OFF", getString(R.string.incall_menu_pipoff));
		translations.put("INCALL_MENU_SWITCH_H239", getString(R.string.incall_menu_switch_h239));
		JSONObject jsonParams=new JSONObject();
		jsonParams.put("translations", translations);
		json.put("params", jsonParams);
		processCommand(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: "+e.getMessage());
		}
	}


	/**
	 * The three enable methods overwrite the ring preferences seeded by readDefaultsFromAsset.
	 */
	public void enableAudioRing(boolean enabled)
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putBoolean("internalMirialsdk_ringtone_audio", enabled);
		editor.commit();
	}

	public void enableFlashRing(boolean enabled)
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("internalMirialsdk_ringtone_flash", enabled);
		editor.commit();
	}

	public void enableVibratorRing(boolean enabled)
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("internalMirialsdk_ringtone_vibrator", enabled);
		editor.commit();
	}

	public boolean isAudioRingEnabled()
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		return prefs.getBoolean("internalMirialsdk_ringtone_audio", true);
	}

	public boolean isFlashRingEnabled()
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		return prefs.getBoolean("internalMirialsdk_ringtone_flash", false);
	}

	/**
	 * The fallback true applies only if the key is missing; readDefaultsFromAsset stores it during
	 * onCreate.
	 */
	public boolean isVibratorRingEnabled()
	{
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		return prefs.getBoolean("internalMirialsdk_ringtone_vibrator", true);
	}

	public String getPIPPositionPreference() {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		// Returns "" when no position is stored.
		String pos = prefs.getString("internalMirialsdk_pip_position", "");
		return pos;
	}
	
	public void setPIPPositionPreference(String value) {
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putString("internalMirialsdk_pip_position", value);
		editor.commit();
	}
	
	public NotificationDevicesHandler getNotificationDevicesHandler() {
		return notificationDevicesHandler_;
	}
	
	/**
	 * Screen on or user present marks the client awake and resets the idle start. Screen off marks
	 * it idle and keeps any earlier start time. A ringing cellular call puts the VoIP call on hold
	 * and an idle phone resumes it; off-hook changes nothing. Headset plug events update AEC in
	 * the core.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action==null){
			Log.w(TAG, "Received an intent without action, discarding intent "+intent.toString()+".");
		} 
		else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON))
		{
			Log.d(TAG,"Received intent with action ACTION_USER_PRESENT or ACTION_SCREEN_ON, client is waking up from idle state.");
			isIdle_ = false;
			idleStateStartedAtMillis_=0;
			updateIdleState();
			updatePublishBlockedState();
		} 
		else if (action.equals(Intent.ACTION_SCREEN_OFF)){
			Log.d(TAG,"Received intent with action ACTION_SCREEN_OFF, client is going to idle state.");
			isIdle_ = true;
			// Repeated screen-off broadcasts keep the first start time, so the reported idle
			// duration is not reset.
			if (idleStateStartedAtMillis_<=0)
				idleStateStartedAtMillis_ = System.currentTimeMillis();
			updateIdleState();
			updatePublishBlockedState();
		} 
		else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
			// Without a state extra, the previous phone state is kept.
			if (intent.hasExtra(TelephonyManager.EXTRA_STATE))
				lastPhoneState_ = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Log.d(TAG,"New phone state "+lastPhoneState_+".");
			if (lastPhoneState_.equals(TelephonyManager.EXTRA_STATE_RINGING))
				lineHandler_.setCallOnHold(true);
			else if (lastPhoneState_.equals(TelephonyManager.EXTRA_STATE_IDLE))
				lineHandler_.setCallOnHold(false);
		}
		else if (action.equals(Intent.ACTION_HEADSET_PLUG)){
			// A "state" extra of 0, or a missing one, means unplugged.
			isHeadsetPlugged_= intent.getIntExtra("state", 0)==0 ? false : true;
			// AEC is pushed only after initialization has succeeded. It is forced off while
			// plugged and follows the stored preference while unplugged.
			if (status_ == Status.INITIALIZATION_SUCCESSFUL){
				boolean enable=false; 
				if (!isHeadsetPlugged_){
					SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
					enable = prefs.getBoolean("software_aec_enable", false);
				}
				try {
					JSONObject newSettings = new JSONObject();
					newSettings.put("useAEC",enable);
					saveCoreSettings(newSettings);
				} catch (JSONException e){
					Log.e(TAG, "JSON Exception, message: \""+ e.getMessage()+"\".");
				}
			}
		} 
		else
			Log.w(TAG,"Received unhandled action=\"" + action +"\".");
	}
	  
	  /**
	   * Reports idle time measured from when the screen went off: 5000 ms after screen-off, it
	   * sends isIdle true with idleMillis 5000.
	   */
	  public void updateIdleState(){
		  if (isIdle_)
			  notifyIdle(true,System.currentTimeMillis()-idleStateStartedAtMillis_);
		  else 
			  notifyIdle(false,0);
	  }
	  
	  
	  /**
	   * Blocks publishing while idle. On waking, publishing is unblocked and contacts and history
	   * are marked for a fresh sync.
	   */
	  public void updatePublishBlockedState(){
		  if (isIdle_)
			  setPublishBlocked(true);
		  else{
			  setPublishBlocked(false);
			  contactsHandler_.invalidateSync();
			  historyHandler_.invalidateSync();
		  }
	  }
	  

	  /**
	   * On the first getCoreSettings response, copies the enabled codec, format and H.239/H.224
	   * values, and the maximum rates, into the matching preference keys, and sets AEC off when a
	   * headset is plugged. A missing key throws before the latch is set, so the next response
	   * tries again. The latch stops the setCoreSettings round trip from repeating this.
	   */
	  private void setDefaultAndNonConfigurablePreference(){
		  if (!nonConfigurablePreferenceSet_){
			  try {
				  JSONObject coreSettings = getCoreSettings();
				  JSONObject newSettings = new JSONObject();
				  newSettings.put("useH239", coreSettings.getBoolean("enableH239"));
				  newSettings.put("useH224", coreSettings.getBoolean("enableH224"));
				  newSettings.put("videoFormatsRxPreference", coreSettings.getJSONArray("videoFormatsRxEnabled"));
				  newSettings.put("videoFormatsTxPreference", coreSettings.getJSONArray("videoFormatsTxEnabled"));
				  newSettings.put("capClassesAudioRxPreference", coreSettings.getJSONArray("capClassesAudioRxEnabled"));
				  newSettings.put("capClassesAudioTxPreference", coreSettings.getJSONArray("capClassesAudioTxEnabled"));
				  newSettings.put("capClassesH239RxPreference",coreSettings.getJSONArray("capClassesH239RxEnabled"));
				  newSettings.put("capClassesH239TxPreference",coreSettings.getJSONArray("capClassesH239TxEnabled"));
				  newSettings.put("rateUL", coreSettings.getInt("maxRateUL"));
				  newSettings.put("rateDL", coreSettings.getInt("maxRateDL"));
				  SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
				  boolean enable = prefs.getBoolean("software_aec_enable", false);
				  if (isHeadsetPlugged_)
					  enable = false;
				  newSettings.put("useAEC",enable);
				  saveCoreSettings(newSettings);
				  nonConfigurablePreferenceSet_=true;
			  } catch (JSONException e){
				  Log.e(TAG, "JSON Exception, message: \""+ e.getMessage()+"\".");
			  }
		  }
	  }
	  
	
}
