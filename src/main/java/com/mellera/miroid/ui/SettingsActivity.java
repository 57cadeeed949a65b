/*
 * Builds the app's settings screen from an XML preference resource and keeps it in step with the
 * core settings JSON held by MiroidApplication. onCreate looks up each preference, fills list
 * entries and initial values from core settings or device capabilities, and removes preferences or
 * whole categories the device or server setup cannot use. The activity is the change listener for
 * most preferences, so onPreferenceChange receives each user edit, refreshes the summary text and
 * either writes a single key through saveCoreSettings or calls the application or contacts
 * handler. Lifecycle callbacks track foreground state and keep the activity registered with the
 * application from onStart until onDestroy.
 */
package com.mellera.miroid.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mellera.android.utils.Version;
import com.mellera.dylogicmmandroid.DeviceHandlerAndroid;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen that is also its own OnPreferenceChangeListener; every listener registered in
 * onCreate routes to onPreferenceChange, which tells preferences apart by reference against the
 * fields below.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private final String TAG = "Miroid.SettingsActivity";
	
	/**
	 * True between onStart/onResume and the next onPause/onStop; read from outside through
	 * isForeground().
	 */
	private boolean isForeground_;
	
	/**
	 * Built on the first About menu selection and reused after that.
	 */
	private Dialog aboutDialog_;
	
	private MiroidApplication app_;
	
	/**
	 * Preference fields are filled in onCreate; some stay null when their category is never set
	 * up, for example the presence checkboxes when presence is off.
	 */
	private CheckBoxPreference autologinCheckboxPreference_;
	private ListPreference dialstringDefaultPreference_;
	private ListPreference micOnCallPreference_;
	private ListPreference cellBandwidthPreference_;
	private Preference coronerPreference_;
	
	private ListPreference mediaEncryptionPreference_;
	
	private CheckBoxPreference audioRingCheckboxPreference_;
	private CheckBoxPreference flasherRingCheckboxPreference_;
	private CheckBoxPreference vibratorRingCheckboxPreference_;
	
	/**
	 * Only assigned when presence is enabled, so onPreferenceChange can never match them
	 * otherwise.
	 */
	private CheckBoxPreference groupByStatusCheckboxPreference_;
	private CheckBoxPreference showUnavailableCheckboxPreference_;
	
	private CheckBoxPreference h264CodecHwDecodingSupportCheckboxPreference_;
	private CheckBoxPreference h264CodecHwEncodingSupportCheckboxPreference_;
	private CheckBoxPreference aecSupportCheckboxPreference_;
	
	private ListPreference pipPositionPreference_;
	
	private CheckBoxPreference sendUsageStatsCheckboxPreference_;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before any findPreference call below, or every lookup returns
		// null.
		addPreferencesFromResource(R.xml.settings);
		
		app_ = MiroidApplication.getInstance();
		
		PreferenceManager prefMgr = getPreferenceManager();
		
		autologinCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_login_autologin));
		autologinCheckboxPreference_.setOnPreferenceChangeListener(this);
		
		sendUsageStatsCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_send_usage_stats));
		sendUsageStatsCheckboxPreference_.setOnPreferenceChangeListener(this);
		// The checkbox state comes from core settings rather than the persisted preference; a
		// missing key counts as enabled.
		boolean enableSendClientStats = app_.getCoreSettings().optBoolean("enableSendClientStats", true);
		sendUsageStatsCheckboxPreference_.setChecked(enableSendClientStats);
		
		dialstringDefaultPreference_ = (ListPreference) prefMgr.findPreference(getString(R.string.key_dialstring_default));
		dialstringDefaultPreference_.setOnPreferenceChangeListener(this);
		// Display labels and stored keys are parallel arrays: index 0 is alphanumeric and index 1
		// is numeric, so the summary index must match the value chosen.
		String dialstringDefaultValues[] = new String [] { getString(R.string.settings_general_dialstring_default_alphanumeric), 
														   getString(R.string.settings_general_dialstring_default_numeric) };
		dialstringDefaultPreference_.setEntries(dialstringDefaultValues);
		String dialStringDefaultEntryValues[] = new String [] { getString(R.string.key_dialstring_default_alphanumeric),
												 				getString(R.string.key_dialstring_default_numeric)};
		dialstringDefaultPreference_.setEntryValues(dialStringDefaultEntryValues);
		if( app_.isDialstringDefaultAlphanumeric() ) {
			dialstringDefaultPreference_.setValue(getString(R.string.key_dialstring_default_alphanumeric));
			dialstringDefaultPreference_.setSummary(dialstringDefaultValues[0]);
		}
		else {
			dialstringDefaultPreference_.setValue(getString(R.string.key_dialstring_default_numeric));
			dialstringDefaultPreference_.setSummary(dialstringDefaultValues[1]);
		}
		
		micOnCallPreference_ = (ListPreference) prefMgr.findPreference(getString(R.string.key_mic_status_on_call));
		micOnCallPreference_.setOnPreferenceChangeListener(this);
		String micOnCallValues[] = new String [] {getString(R.string.settings_general_mic_oncall_active),
												  getString(R.string.settings_general_mic_oncall_mute) };
		micOnCallPreference_.setEntries(micOnCallValues);
		String micOnCallEntryValues[] = new String [] { getString(R.string.key_mic_status_on_call_active), 
														getString(R.string.key_mic_status_on_call_mute)};
		micOnCallPreference_.setEntryValues(micOnCallEntryValues);
		// Index 1 of micOnCallValues is the mute label and index 0 the active label, the reverse
		// of the dialstring ordering above.
		if( app_.getDefaultMicMutedOnCall() == true ) {
			micOnCallPreference_.setValue(getString(R.string.key_mic_status_on_call_mute));
			micOnCallPreference_.setSummary(micOnCallValues[1]);
		}
		else {
			micOnCallPreference_.setValue(getString(R.string.key_mic_status_on_call_active));
			micOnCallPreference_.setSummary(micOnCallValues[0]);
		}
		
		cellBandwidthPreference_ = (ListPreference) prefMgr.findPreference(getString(R.string.key_cell_bandwidth));
		// With no known cellular network type the bandwidth option is taken out of the general
		// category entirely, and its listener is never set.
		if(!hasCellularData() )
		{
			PreferenceCategory cat = (PreferenceCategory) prefMgr.findPreference(getString(R.string.key_general_category));
			cat.removePreference(cellBandwidthPreference_);
		}
		else
		{
			cellBandwidthPreference_.setOnPreferenceChangeListener(this);
			String cellBandwidthValues[] = new String [] {getString(R.string.settings_general_cellbandwidth_safe),
														  getString(R.string.settings_general_cellbandwidth_auto)};
			cellBandwidthPreference_.setEntries(cellBandwidthValues);
			String cellBandwidthEntryValues[] = new String [] { getString(R.string.key_cellbandwidth_status_safe),
																getString(R.string.key_cellbandwidth_status_auto)};
			cellBandwidthPreference_.setEntryValues(cellBandwidthEntryValues);
			int defaultCellBandwidth = app_.getDefaultCellBandwidth();
			// A stored default of -1 means automatic bandwidth; any other number, such as 384000,
			// is shown as the safe option.
			if( defaultCellBandwidth == -1 ) {
				cellBandwidthPreference_.setValue(getString(R.string.key_cellbandwidth_status_auto));
				cellBandwidthPreference_.setSummary(cellBandwidthValues[1]);
			}
			else {
				cellBandwidthPreference_.setValue(getString(R.string.key_cellbandwidth_status_safe));
				cellBandwidthPreference_.setSummary(cellBandwidthValues[0]);
			}
		}
		
		mediaEncryptionPreference_ = (ListPreference) prefMgr.findPreference(getString(R.string.key_media_encryption_policy));
		// Whether the user may change the encryption policy is read once here and applied after
		// the value is set.
		boolean			enableCfgMediaEncryption = app_.getCoreSettings().optBoolean("enableCfgMediaEncryption", false);
		mediaEncryptionPreference_.setOnPreferenceChangeListener(this);
		String encryptionValues[] = new String [] {getString(R.string.settings_general_media_encryption_policy_disabled),
												   getString(R.string.settings_general_media_encryption_policy_enabled),
												   getString(R.string.settings_general_media_encryption_policy_required) };
		mediaEncryptionPreference_.setEntries(encryptionValues);
		String encryptionEntryValues[] = new String [] { getString(R.string.key_media_encryption_policy_disabled),
														 getString(R.string.key_media_encryption_policy_enabled),
														 getString(R.string.key_media_encryption_policy_required) };
		mediaEncryptionPreference_.setEntryValues(encryptionEntryValues);
		// The stored policy is compared ignoring case, so "enabled" and "ENABLED" both select
		// index 1; any other string leaves the preference's value and summary as they were.
		String sip_mediaEncryption = app_.getCoreSettings().optString("sip_mediaEncryption", "DISABLED");
		if(sip_mediaEncryption.equalsIgnoreCase("DISABLED")) {
			mediaEncryptionPreference_.setValue(encryptionEntryValues[0]);
			mediaEncryptionPreference_.setSummary(encryptionValues[0]);
		}
		else if(sip_mediaEncryption.equalsIgnoreCase("ENABLED")) {
			mediaEncryptionPreference_.setValue(encryptionEntryValues[1]);
			mediaEncryptionPreference_.setSummary(encryptionValues[1]);
		}
		else if(sip_mediaEncryption.equalsIgnoreCase("REQUIRED")) {
			mediaEncryptionPreference_.setValue(encryptionEntryValues[2]);
			mediaEncryptionPreference_.setSummary(encryptionValues[2]);
		}
		mediaEncryptionPreference_.setEnabled(enableCfgMediaEncryption);
		
		// A missing server version falls back to "0.0.0", whose major 0 is below 3, so the
		// encryption option is removed for clients where isClearSeaClient() is false.
		Version versionMCS = new Version(app_.getCoreSettings().optString("versionMCS", "0.0.0"));
		if(!app_.isClearSeaClient()) {
			if ( versionMCS.getMajor() < 3 )
			{
				PreferenceCategory cat = (PreferenceCategory) prefMgr.findPreference(getString(R.string.key_general_category));
				cat.removePreference(mediaEncryptionPreference_);
			}
		}
		
		audioRingCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_ringtone_mode_audio));
		audioRingCheckboxPreference_.setOnPreferenceChangeListener(this);
		audioRingCheckboxPreference_.setChecked(app_.isAudioRingEnabled());
		
		flasherRingCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_ringtone_mode_flash));
		flasherRingCheckboxPreference_.setOnPreferenceChangeListener(this);
		// Ring modes the notification devices handler cannot drive are disabled and removed from
		// the ringtone category instead of being shown unchecked.
		if( !app_.getNotificationDevicesHandler().hasFlasherNotification() ) {
			flasherRingCheckboxPreference_.setEnabled(false);
			PreferenceCategory cat = (PreferenceCategory) prefMgr.findPreference(getString(R.string.key_ringtone_mode_category));
			cat.removePreference(flasherRingCheckboxPreference_);
		}
		else {
			flasherRingCheckboxPreference_.setChecked(app_.isFlashRingEnabled());
		}
		
		vibratorRingCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_ringtone_mode_vibrate));
		vibratorRingCheckboxPreference_.setOnPreferenceChangeListener(this);
		if( !app_.getNotificationDevicesHandler().hasVibratorNotification() ) {
			vibratorRingCheckboxPreference_.setEnabled(false);
			PreferenceCategory cat = (PreferenceCategory) prefMgr.findPreference(getString(R.string.key_ringtone_mode_category));
			cat.removePreference(vibratorRingCheckboxPreference_);
		}
		else {
			vibratorRingCheckboxPreference_.setChecked(app_.isVibratorRingEnabled());
		}
		
		// Presence options
		if ( app_.isPresenceEnabled() == false ) {
			PreferenceCategory presenceCat = (PreferenceCategory) prefMgr.findPreference(this.getString(R.string.key_presence_opt_category));
			getPreferenceScreen().removePreference(presenceCat);
		}
		else {
			groupByStatusCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_presence_opt_group_by_status));
			showUnavailableCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_presence_opt_show_unavailable));
			
			ContactsHandler contacts = app_.getContactsHandler();
			// Initial states come from the contacts handler, and the listeners are attached only
			// after setChecked so these assignments are not reported as edits.
			groupByStatusCheckboxPreference_.setChecked(contacts.groupByStatusContacts());
			showUnavailableCheckboxPreference_.setChecked(contacts.showUnavailableContacts());
			groupByStatusCheckboxPreference_.setOnPreferenceChangeListener(this);
			showUnavailableCheckboxPreference_.setOnPreferenceChangeListener(this);
		}
		
		// Build Features options
		boolean isH264DecodingPrefPresent = isStringInCapability("capClassesVideoRxEnabled", "H264");
		h264CodecHwDecodingSupportCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_h264_decoder_codec));
		if( isH264DecodingPrefPresent ) {
			h264CodecHwDecodingSupportCheckboxPreference_.setOnPreferenceChangeListener(this);
			h264CodecHwDecodingSupportCheckboxPreference_.setChecked(app_.isHardwareCodecH264DecoderEnabled());
			h264CodecHwDecodingSupportCheckboxPreference_.setEnabled(true);
		}
		else {
			PreferenceCategory customCat = (PreferenceCategory) prefMgr.findPreference(this.getString(R.string.key_custom_opt_category));
			customCat.removePreference(h264CodecHwDecodingSupportCheckboxPreference_);
		}
		boolean isH264EncodingPrefPresent = isStringInCapability("capClassesVideoTxEnabled", "H264");
		h264CodecHwEncodingSupportCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_h264_encoder_codec));
		if( isH264EncodingPrefPresent ) {
			h264CodecHwEncodingSupportCheckboxPreference_.setOnPreferenceChangeListener(this);
			h264CodecHwEncodingSupportCheckboxPreference_.setChecked(app_.isHardwareCodecH264EncoderEnabled());
			h264CodecHwEncodingSupportCheckboxPreference_.setEnabled(true);
		}
		else {
			PreferenceCategory customCat = (PreferenceCategory) prefMgr.findPreference(this.getString(R.string.key_custom_opt_category));
			customCat.removePreference(h264CodecHwEncodingSupportCheckboxPreference_);
		}
		// The option appears if software AEC is supported or hardware AEC is present.
		boolean isAECSupportPrefPresent = DeviceHandlerAndroid.isAECSupported() || DeviceHandlerAndroid.hasHardwareAEC();
		aecSupportCheckboxPreference_ = (CheckBoxPreference) prefMgr.findPreference(getString(R.string.key_aec));
		if( isAECSupportPrefPresent ) {
			aecSupportCheckboxPreference_.setOnPreferenceChangeListener(this);
			aecSupportCheckboxPreference_.setChecked(DeviceHandlerAndroid.hasHardwareAEC());
			// With hardware AEC the box is shown checked and locked, with a summary saying why it
			// cannot be changed.
			if ( DeviceHandlerAndroid.hasHardwareAEC() ) {
				aecSupportCheckboxPreference_.setEnabled(false);
				aecSupportCheckboxPreference_.setSummary(R.string.settings_aec_disabled_due_hw_summary);
			}
			else {
				// Without hardware AEC the checked state comes from software_aec_enable in the
				// default shared preferences file (see getConfigureName), defaulting to false and
				// overriding the setChecked call above.
				SharedPreferences prefs = getSharedPreferences(getConfigureName(), MODE_PRIVATE);
				aecSupportCheckboxPreference_.setChecked(prefs.getBoolean("software_aec_enable", false));
				aecSupportCheckboxPreference_.setEnabled(true);
				aecSupportCheckboxPreference_.setSummary(R.string.settings_aec_summary);
			}
		}
		else {
			PreferenceCategory customCat = (PreferenceCategory) prefMgr.findPreference(this.getString(R.string.key_custom_opt_category));
			customCat.removePreference(aecSupportCheckboxPreference_);
		}
		// When none of the three feature options survived, the empty custom category is removed
		// from the screen.
		if( isH264DecodingPrefPresent == false && isH264EncodingPrefPresent == false && isAECSupportPrefPresent == false ) {
			PreferenceCategory customCat = (PreferenceCategory) prefMgr.findPreference(this.getString(R.string.key_custom_opt_category));
			getPreferenceScreen().removePreference(customCat);
		}
		
		// Location of the PIP option
		pipPositionPreference_ = (ListPreference) prefMgr.findPreference(getString(R.string.key_pip_position));
		pipPositionPreference_.setOnPreferenceChangeListener(this);
		// Localized labels are one resource string separated by "|" and must line up one to one
		// with the six English values below, which are the ones stored and compared.
		String pipPrefsOptionsStrings[] =  getString(R.string.settings_general_pip_position_opts).split("\\|");		
		String pipPrefsOptionsValues[] = new String [] {"Bottom Left",
														"Bottom Right", 
														"Upper Left",
														"Upper Right",
														"Remember Last",
														"Hidden" };
		// A translation with a different count would misalign labels and values, so the English
		// values are used as labels instead.
		if( pipPrefsOptionsStrings.length != pipPrefsOptionsValues.length ) {
			Log.w(TAG, "The PIP settings was localized with different number of values. Failback to default (English).");
			pipPrefsOptionsStrings = pipPrefsOptionsValues;
		}
		// Without fast OpenGL the "Remember Last" entry is dropped from both arrays at the same
		// index, leaving five entries in matching order; with fast OpenGL all six stay.
		if ( ! VideoComposerBridge.getInstance().isFastOpenGL() )
		{
			ArrayList<String> tmpStrings = new ArrayList<String>(pipPrefsOptionsValues.length - 1);
			ArrayList<String> tmpValues  = new ArrayList<String>(pipPrefsOptionsValues.length - 1);
			
			for (int i = 0; i < pipPrefsOptionsValues.length;++i)
			{
				if (! pipPrefsOptionsValues[i].equalsIgnoreCase("Remember Last"))
				{
					tmpStrings.add(pipPrefsOptionsStrings[i]);
					tmpValues.add(pipPrefsOptionsValues[i]);
				}
			}
			
			pipPrefsOptionsStrings = tmpStrings.toArray(new String[tmpStrings.size()]);
			pipPrefsOptionsValues = tmpValues.toArray(new String[tmpValues.size()]);
		}
		pipPositionPreference_.setEntryValues(pipPrefsOptionsValues);
		pipPositionPreference_.setEntries(pipPrefsOptionsStrings);
		int indexPip = 0;
		// Matches the stored position ignoring case; an unknown or missing value keeps index 0, so
		// "Bottom Left" is selected. For example "upper right" selects index 3 when all six
		// entries are present.
		for(int index = 0; index < pipPrefsOptionsValues.length; index++) {
			if( pipPrefsOptionsValues[index].equalsIgnoreCase(app_.getPIPPositionPreference()) ) {
				indexPip = index;
				break;
			}
		}
		pipPositionPreference_.setValueIndex(indexPip);
		pipPositionPreference_.setSummary(pipPrefsOptionsStrings[indexPip]);
		
		// The diagnostic report entry uses a click listener rather than a change listener, so it
		// stores no value.
		coronerPreference_= prefMgr.findPreference(getString(R.string.key_diagnostic_report));
		coronerPreference_.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				app_.startCoroner();
				// Returning true marks the click as handled.
				return true;
			}

		});
		coronerPreference_.setEnabled(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registers this activity with the application; onDestroy clears the registration again.
		MiroidApplication.getInstance().setSettingsActivity(this);
		isForeground_ = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isForeground_ = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isForeground_ = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isForeground_ = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the application's reference so it does not keep pointing at a destroyed activity.
		MiroidApplication.getInstance().setSettingsActivity(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clears first so the login menu resource is not inflated on top of items already present.
		menu.clear();
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_login_quit) {
			// The activity finishes before the application-wide quit is requested.
			finish();
			app_.quit(false, "USER_QUIT", "");
		}
		else if (item.getItemId() == R.id.menu_login_about) {
			// The dialog is created once and shown again on later selections.
			if (aboutDialog_ == null) {
				aboutDialog_ = Dialogs.createAboutDialog(app_, this);
			}
			aboutDialog_.show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean isForeground() {
		return isForeground_;
	}
	
	/**
	 * Reads the named JSON array from core settings and returns true on the first element equal to
	 * "H264" ignoring case; non-string elements read as empty and never match.
	 */
	private boolean isStringInCapability(String capabilityName, String stringToSearch) {
		boolean isInCapabilities = false;
		try {
			JSONArray array = app_.getCoreSettings().getJSONArray(capabilityName);
			for(int index = 0; index < array.length(); index++) {
				if( array.optString(index, "").equalsIgnoreCase("H264")) {
					isInCapabilities = true;
					break;
				}
			}
			
		}
		catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.getMessage());
		}
		return isInCapabilities;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if( preference == micOnCallPreference_ ) {
			// The new value is the stored key, not the display label, so it is compared with the
			// mute key.
			boolean micDefaultMutedOnCall = newValue.equals(getString(R.string.key_mic_status_on_call_mute));
			if( micDefaultMutedOnCall ) {
				micOnCallPreference_.setSummary(getString(R.string.settings_general_mic_oncall_mute));
			}
			else {
				micOnCallPreference_.setSummary(getString(R.string.settings_general_mic_oncall_active));
			}
			try
			{
				JSONObject newSettings = new JSONObject();
				newSettings.put("micDefaultMutedOnCall", micDefaultMutedOnCall);
				app_.saveCoreSettings(newSettings);
				Log.i(TAG, "Store settings, updating \"micDefaultMutedOnCall\" = " + micDefaultMutedOnCall); 
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == dialstringDefaultPreference_ ) {
			boolean isAlphanumeric = newValue.equals(getString(R.string.key_dialstring_default_alphanumeric));
			if( isAlphanumeric ) {
				dialstringDefaultPreference_.setSummary(getString(R.string.settings_general_dialstring_default_alphanumeric));
			}
			else {
				dialstringDefaultPreference_.setSummary(getString(R.string.settings_general_dialstring_default_numeric));
			}
			try
			{
				JSONObject newSettings = new JSONObject();
				newSettings.put("dialstringDefaultAlphanum", isAlphanumeric);
				app_.saveCoreSettings(newSettings);
				Log.i(TAG, "Store settings, updating \"dialstringDefaultAlphanum\" = " + isAlphanumeric);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == mediaEncryptionPreference_ ) {
			// List preferences deliver their new value as a String, so the cast holds for this
			// preference.
			String newValueKey = (String) newValue;
			String jsonValue = "";
			if ( newValueKey.equalsIgnoreCase(getString(R.string.key_media_encryption_policy_disabled)) ) {
				jsonValue = "DISABLED";
				mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_disabled));
			} else if ( newValueKey.equalsIgnoreCase(getString(R.string.key_media_encryption_policy_enabled)) ) {
				jsonValue = "ENABLED";
				mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_enabled));
			} else if ( newValueKey.equalsIgnoreCase(getString(R.string.key_media_encryption_policy_required)) ) {
				jsonValue = "REQUIRED";
				mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_required));
			}
			
			try
			{
				// A key matching none of the three policies leaves jsonValue empty, so nothing is
				// saved and the summary stays unchanged.
				if(jsonValue.length() > 0) {
					JSONObject newSettings = new JSONObject();
					newSettings.put("sip_mediaEncryption", jsonValue);
					app_.saveCoreSettings(newSettings);
					Log.i(TAG, "Store settings, updating \"sip_mediaEncryption\" = " + jsonValue);
				}
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == audioRingCheckboxPreference_ ) {
			// Checkbox preferences deliver a Boolean, which is unboxed here; the same holds for
			// each checkbox branch below.
			boolean checked = (Boolean) newValue;
			app_.enableAudioRing(checked);
		}
		else if( preference == flasherRingCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			app_.enableFlashRing(checked);
		}
		else if( preference == vibratorRingCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			app_.enableVibratorRing(checked);
		}
		else if( preference == autologinCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			if( checked == false )  {
			}
		}
		else if( preference == groupByStatusCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			ContactsHandler contacts = app_.getContactsHandler();
			// The contacts list is reloaded with the last search, using the new grouping flag
			// passed in directly together with the current show-unavailable flag.
			contacts.getContacts(contacts.getLastSearchString(), 
								 checked, 
								 contacts.showUnavailableContacts());
		}
		else if( preference == showUnavailableCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			ContactsHandler contacts = app_.getContactsHandler();
			// Same reload as above, with the new show-unavailable flag and the current grouping
			// flag.
			contacts.getContacts(contacts.getLastSearchString(), 
								 contacts.groupByStatusContacts(), 
								 checked);
		}
		else if( preference == h264CodecHwDecodingSupportCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			
			try
			{
				JSONObject newSettings = new JSONObject();
				JSONArray capsRX = new JSONArray();
				// Enabled stores ["H263","H264"] and disabled stores ["H263"] under
				// capClassesVideoRxPreference, so H263 stays in the list either way.
				if ( checked ) {
					capsRX.put("H263");
					capsRX.put("H264");
				}
				else {
					capsRX.put("H263");
				}
				newSettings.put("capClassesVideoRxPreference", capsRX);
				app_.saveCoreSettings(newSettings);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == h264CodecHwEncodingSupportCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			
			try
			{
				JSONObject newSettings = new JSONObject();
				JSONArray capsTX = new JSONArray();
				// Same layout as the decoding branch, written under capClassesVideoTxPreference.
				if ( checked ) {
					capsTX.put("H263");
					capsTX.put("H264");
				}
				else {
					capsTX.put("H263");
				}
				newSettings.put("capClassesVideoTxPreference", capsTX);
				app_.saveCoreSettings(newSettings);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == pipPositionPreference_ ) {
			String newValueStr = (String) newValue;
			// Looks up the display label for the chosen value among the entries currently listed,
			// which may be five or six depending on fast OpenGL.
			CharSequence values[] = pipPositionPreference_.getEntryValues();
			for(int index = 0; index < values.length; index++) {
				if(values[index].equals(newValueStr) ) {
					pipPositionPreference_.setSummary(pipPositionPreference_.getEntries()[index]);
				}
			}
			// The position is given both to the application and to core settings under
			// inCallLayoutConfiguration.
			app_.setPIPPositionPreference(newValueStr);
			JSONObject newSettings = new JSONObject();
			try {
				newSettings.put("inCallLayoutConfiguration", newValueStr);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException: " + e.getMessage());
			}
			// Runs even when the put above failed, in which case an empty object is passed.
			app_.saveCoreSettings(newSettings);
		}
		else if( preference == aecSupportCheckboxPreference_ ) {
			SharedPreferences prefs = getSharedPreferences(getConfigureName(), MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			boolean checked = (Boolean) newValue;
			// The choice is committed synchronously to the same file onCreate reads, so reopening
			// the screen shows it.
			editor.putBoolean("software_aec_enable", checked);
			editor.commit();
			// The core useAEC setting is only changed when no headset is plugged in; with a
			// headset only the stored preference changes.
			if ( app_.isHeadsetPlugged() == false )
			{
				JSONObject newSettings = new JSONObject();
				try {
					newSettings.put("useAEC", checked);
				} catch (JSONException e) {
					Log.e(TAG, "JSONException: " + e.getMessage());
				}
				app_.saveCoreSettings(newSettings);
			}
		}
		else if( preference == cellBandwidthPreference_ ) {
			// Defaults to 384000 for the safe option; the auto key switches it to -1, the same
			// marker onCreate reads back as automatic.
			int selectedMaxCellBandwidth = 384000;
			if (newValue.equals(getString(R.string.key_cellbandwidth_status_auto)) ) {
				selectedMaxCellBandwidth = -1;
				cellBandwidthPreference_.setSummary(getString(R.string.settings_general_cellbandwidth_auto));
			}
			if (newValue.equals(getString(R.string.key_cellbandwidth_status_safe)) ) {
				selectedMaxCellBandwidth = 384000;
				cellBandwidthPreference_.setSummary(getString(R.string.settings_general_cellbandwidth_safe));
			}
			
			try
			{
				JSONObject newSettings = new JSONObject();
				newSettings.put("defaultCellBandwidth", selectedMaxCellBandwidth);
				app_.saveCoreSettings(newSettings);
				Log.i(TAG, "Store settings, updating \"defaultCellBandwidth\" = " + selectedMaxCellBandwidth);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		else if( preference == sendUsageStatsCheckboxPreference_ ) {
			boolean checked = (Boolean) newValue;
			
			try
			{
				JSONObject newSettings = new JSONObject();
				newSettings.put("enableSendClientStats", checked);
				app_.saveCoreSettings(newSettings);
				Log.i(TAG, "Store settings, updating \"enableSendClientStats\" = " + checked);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "JSONException: " + ex.getMessage());
			}
		}
		// Always accepting lets the framework persist the new value and update the preference's
		// own checked or selected state.
		return true;
	}
	
	/**
	 * Reports cellular data as present whenever the telephony service exists and reports a known
	 * network type, whatever the active connection is.
	 */
	private boolean hasCellularData()
	{
		boolean hasCellularData = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int currentNetworkType = telephonyManager.getNetworkType();
			if (currentNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) 
			{
				hasCellularData = true;
			}
		}
		return hasCellularData;
	}
	
	/**
	 * Package name plus "_preferences", the name Android uses for the app's default shared
	 * preferences, so values read and written here share one file with the preference screen.
	 */
	public static final String getConfigureName() 
	{
	    return MiroidApplication.getInstance().getPackageName() + "_preferences";
	}
}
