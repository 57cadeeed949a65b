/*
 * Runs the softphone's main tabbed screen: a dial string field with clear and call buttons, a
 * clickable banner, and a tab strip whose child activities are appended once core settings exist.
 * Lifecycle callbacks, configuration changes and outside callers all funnel into syncGUI. It reads
 * the application status, the line status and the endpoint registration on the UI thread and from
 * them sets the call button, the startup, quitting, answer and error dialogs, the dialing wake
 * lock, tab blinking and the banner. Incoming intents for view URIs and chat messages are handled
 * from onStart and onNewIntent. The dial string and selected tab are saved to the GuiStatusStore
 * in onDestroy and restored in onCreate. The activity registers itself with the application
 * singleton while it exists.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.android.utils.Intents;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.CoreEventReceiver;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.EndpointHandler.EndpointStatus;
import com.mellera.miroid.LineHandler;
import com.mellera.miroid.LineHandler.LineStatus;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.MiroidApplication.Status;
import com.mellera.miroid.R;
import com.mellera.softphone.core.VideoActivity;
import com.mellera.softphone.core.VideoActivityListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//########################################################################
public class MainActivity extends TabActivity implements View.OnClickListener, TextWatcher,
		TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnTouchListener,
		CoreEventReceiver, CoreResponseReceiver, VideoActivityListener, TabHost.OnTabChangeListener {

	/**
	 * Application singleton, static and so shared by every instance; it is assigned at the top of
	 * onCreate before any other member uses it.
	 */
	private static MiroidApplication app_;
	/**
	 * Static log tag holding the product name plus this instance's identity hash, so log lines
	 * from a re-created activity can be told apart; each onCreate overwrites it.
	 */
	private static String TAG;

	/**
	 * Action handled by handleIncomingIntent: it switches to the chats tab and opens the
	 * conversation with the contact given in the INTENT_EXTRA_KEY_CONTACTURI extra.
	 */
	public static final String INTENT_ACTION_SHOW_CHAT_MESSAGES = "com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES";
	public static final String INTENT_EXTRA_KEY_CONTACTURI = "contactUri";

	/**
	 * Tab tags serve both as TabSpec tags and as keys of tabIdToIndexMap_.
	 */
	public static final String TABID_HISTORY = "history";
	public static final String TABID_CONTACTS = "contacts";
	public static final String TABID_CHATS = "chats";
	public static final String TABID_CONFERENCES = "conferences";
	public static final String TABID_VIEW = "view";

	/**
	 * Maps a tab tag to its position in the tab widget, filled by appendTab in order of addition;
	 * because some tabs are conditional the positions vary, e.g. a guest login with conferencing
	 * gives conferences 0 and view 1.
	 */
	private HashMap<String,Integer> tabIdToIndexMap_ = new HashMap<String,Integer>(4);

	private InputMethodManager inputMethodManager_;
	private PowerManager powerManager_;
	/**
	 * Screen-bright wake lock that also wakes the screen; syncGUI takes it while dialing or
	 * remotely ringing and releases it on later line states, and onPause and onStop release it
	 * too.
	 */
	private PowerManager.WakeLock wakeLockDialing_;
	private TabHost tabHost_;
	private LinearLayout dialLayout_;
	private ImageView bannerImage_;
	private LinearLayout bannerLayout_;

	private EditText dialStringEdit_;

	private Button clearButton_;
	private ImageButton callButton_;

	private Dialog aboutDialog_;

	private VideoActivity videoActivity_;

	/**
	 * Shown during the initialization statuses and set to null once initialization succeeds, so
	 * later syncGUI passes never show it again.
	 */
	private ProgressOverlay startupDialog_;
	private Dialog unsupportedARMEABIDialog_;
	private ProgressOverlay quittingDialog_;
	/**
	 * Created by the first quitWithMessage call; later calls do nothing while this field is set.
	 */
	private AlertDialog quitDialog_;
	private AnswerDialog answerDialog_;
	private Handler waitHandler_;
	/**
	 * True between onStart/onResume and onPause/onStop; read through isForeground.
	 */
	private boolean isForeground_ = false;
	/**
	 * Guards addExtendedTabs so the tabs are appended only once per activity instance.
	 */
	private boolean tabsAdded_ = false;

	//##---------------------------------------------------------------

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application and TAG are set before super.onCreate so the very first log line already
		// uses the instance tag.
		app_ = MiroidApplication.getInstance();
		TAG = app_.getProductName() + "_MainActivity@" + Integer.toHexString(System.identityHashCode(this));
		Log.i(TAG, "CREATING");
		super.onCreate(savedInstanceState);
		waitHandler_ = new Handler();
		// Created here so the first syncGUI, run from onStart, can show it while the application
		// is still starting.
		startupDialog_ = new ProgressOverlay(this, R.style.Theme_ProgressOverlaySolid);
		inputMethodManager_ = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		powerManager_ = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLockDialing_ = powerManager_.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,
				TAG);
		setContentView(R.layout.main);

		clearButton_ = (Button) findViewById(R.id.button_tab_search_clear);
		clearButton_.setOnClickListener(this);
		// Both buttons start disabled: onTextChanged enables the clear button once there is text,
		// and syncGUI enables the call button once the endpoint is registered.
		clearButton_.setEnabled(false);

		callButton_ = (ImageButton) findViewById(R.id.button_tab_search);
		callButton_.setOnClickListener(this);
		callButton_.setEnabled(false);

		dialStringEdit_ = (EditText) findViewById(R.id.editText_tab_search);
		dialStringEdit_.setOnClickListener(this);
		dialStringEdit_.addTextChangedListener(this);
		dialStringEdit_.setOnFocusChangeListener(this);
		dialStringEdit_.setOnEditorActionListener(this);
		dialStringEdit_.setOnTouchListener(this);
		// The dial field takes focus at start so typing goes straight into it.
		dialStringEdit_.requestFocusFromTouch();

		bannerImage_ = (ImageView) findViewById(R.id.imageview_main_banner);
		bannerImage_.setClickable(true);
		bannerImage_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The banner opens its link in a viewer only when the banner handler returns a
				// non-empty link; otherwise a tap does nothing.
				String linkHref = app_.getBannerHandler().getBannerLink();
				if ( (linkHref != null) && (linkHref.length() > 0) ) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
					startActivity(intent);
				}
			}
		});

		bannerLayout_ = (LinearLayout) findViewById(R.id.layout_banner);
		dialLayout_ = (LinearLayout) findViewById(R.id.layout_dialString);

		tabHost_ = getTabHost();
		tabsAdded_ = false;

		tabHost_.setOnTabChangedListener(this);

		// Final local so the three answer dialog listeners below can capture it; each listener
		// runs one conferences action, dismisses the dialog and marks it handled.
		final ConferencesHandler conferences = app_.getConferencesHandler();
		answerDialog_ = new AnswerDialog(this);
		answerDialog_.setEndPlusAnswerOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						conferences.endPlusAnswer();
						answerDialog_.dismiss();
						// The handled flag is cleared again by syncGUI once no incoming conference
						// remains or registration is lost.
						answerDialog_.setHandled(true);
					}
				}
			);
		answerDialog_.setAnswerOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						conferences.answer();
						answerDialog_.dismiss();
						answerDialog_.setHandled(true);
					}
				}
			);

		answerDialog_.setRejectOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					conferences.drop();
					answerDialog_.dismiss();
					answerDialog_.setHandled(true);
				}
			}
		);

		GuiStatusStore store = app_.getGuiStatusStore();
		// setText fires the TextWatcher, so the restored text also re-runs the contact, history
		// and conference searches and sets the clear button state.
		dialStringEdit_.setText(store.mainActivity_dialString);
		// No extended tabs exist yet at this point; addExtendedTabs applies the stored index again
		// once the tabs are added.
		tabHost_.setCurrentTab(store.mainActivity_selectedTab);

		// Registers this instance with the application; onDestroy sets it back to null.
		app_.setMainActivity(this);
	}

	@Override
	public void onRestart() {
		Log.i(TAG, "RESTARTING");
		super.onRestart();
	}

	/**
	 * Handles the intent that started or restarted the activity, then refreshes the screen.
	 */
	@Override
	public void onStart() {
		Log.i(TAG, "STARTING");
		super.onStart();
		isForeground_ = true;
		Intent intent = getIntent();
		handleIncomingIntent(intent);
		// Clearing the intent keeps a later onStart, after a restart, from handling the same call
		// or chat request a second time; handleIncomingIntent only logs a warning for the null.
		setIntent(null);
		syncGUI();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "RESUMED");
		super.onResume();
		isForeground_ = true;
		syncGUI();
		// The core is told about the resume only while the line is busy; the command sent has the
		// form {"command":"activity_onResume","params":{"lineNum":n}}.
		if ( ! app_.getLineHandler().isFree() )
		{
			try {
				JSONObject json = new JSONObject();
				json.put("command", "activity_onResume");
				JSONObject jsonParams = new JSONObject();
				// The params object is stored before it is filled; it is held by reference, so the
				// lineNum put afterwards still ends up inside the command.
				json.put("params", jsonParams);
				jsonParams.put("lineNum", app_.getLineHandler().getLineNum());
				app_.processCommand(json);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "PAUSED");
		super.onPause();
		// Mirrors onResume with the activity_onPause command; here a JSON failure is logged
		// instead of printed.
		if ( ! app_.getLineHandler().isFree() )
		{
			try {
				JSONObject json = new JSONObject();
				json.put("command", "activity_onPause");
				JSONObject jsonParams = new JSONObject();
				json.put("params", jsonParams);
				jsonParams.put("lineNum", app_.getLineHandler().getLineNum());
				app_.processCommand(json);
			}
			catch (Exception e) {
				Log.e(TAG, "JSON error: " + e.getMessage());
			}
		}
		isForeground_ = false;
		// The dialing wake lock is dropped when the screen leaves the foreground so it does not
		// keep the display on in the background.
		if (wakeLockDialing_.isHeld()) {
			wakeLockDialing_.release();
		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "STOPPED");
		super.onStop();
		isForeground_ = false;
		if (wakeLockDialing_.isHeld()) {
			wakeLockDialing_.release();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DESTROYED");
		super.onDestroy();
		GuiStatusStore store = app_.getGuiStatusStore();
		// Saved so the next instance's onCreate can restore the dial string and the selected tab.
		store.mainActivity_dialString = dialStringEdit_.getText().toString();
		store.mainActivity_selectedTab = tabHost_.getCurrentTab();
		// The quitting overlay is dismissed so its window does not outlive the activity.
		if (quittingDialog_ != null) {
			quittingDialog_.dismiss();
		}
		app_.setMainActivity(null);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt on every display from four menu resources, so enabled and visible
		// states always reflect the current status and core settings.
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.invites, menu);
		inflater.inflate(R.menu.contactlist, menu);
		inflater.inflate(R.menu.history, menu);
		inflater.inflate(R.menu.main, menu);

		boolean enabled;
		for(int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			// The same flag is used for every item: true only when initialization succeeded, false
			// during startup or after errors.
			if (app_.getStatus() == Status.INITIALIZATION_SUCCESSFUL) {
				enabled = true;
			} else {
				enabled = false;
			}

			if (item.getItemId() == R.id.menu_contactlist_add) {
				item.setEnabled(enabled);
			}

			if (item.getItemId() == R.id.menu_history_clear) {
				item.setEnabled(enabled);
			}

			if (item.getItemId() == R.id.menu_settings ) {
				// Settings are hidden for guest logins and otherwise enabled only while no call is
				// on the line.
				if ( ! app_.getGuestCallHandler().isGuestLogin() )
				{
					item.setEnabled(enabled && app_.getLineHandler().isFree());
					item.setVisible(true);
				}
				else
				{
					item.setEnabled(false);
					item.setVisible(false);
				}
			} else if (item.getItemId() == R.id.menu_change_pwd) {
				// Each URL-driven item is hidden when its core setting is missing or empty; e.g.
				// an empty changePasswordURL hides the change-password entry entirely.
				String changePasswordURL = app_.getCoreSettings().optString("changePasswordURL", "");
				if (changePasswordURL.length() > 0) {
					item.setEnabled(enabled);
				} else {
					item.setEnabled(false);
					item.setVisible(false);
				}
			} else if (item.getItemId() == R.id.menu_manage_account) {
				String url = app_.getCoreSettings().optString("manageAccountURL", "");
				if (url.length() > 0) {
					item.setEnabled(enabled);
				} else {
					item.setEnabled(false);
					item.setVisible(false);
				}
			} else if (item.getItemId() == R.id.menu_help) {
				String url = app_.getCoreSettings().optString("onlineHelpURL", "");
				if (url.length() > 0) {
					item.setEnabled(enabled);
				} else {
					item.setEnabled(false);
					item.setVisible(false);
				}
			} else if (item.getItemId() == R.id.menu_addmeeting) {
				// Meeting creation needs the enableMeetingCreation flag, which defaults to false
				// when absent.
				boolean enableMeetingCreation = app_.getCoreSettings().optBoolean("enableMeetingCreation", false);
				if (enableMeetingCreation) {
					item.setEnabled(enabled);
				} else {
					item.setEnabled(false);
					item.setVisible(false);
				}
			} else if (item.getItemId() == R.id.menu_invite_guest) {
				String guestInviteURL = app_.getCoreSettings().optString("guestInviteURL", "");
				if (guestInviteURL.isEmpty()) {
					item.setEnabled(false);
					item.setVisible(false);
				}
				else {
					item.setEnabled(enabled);
				}
			} else if (item.getItemId() == R.id.menu_invite_user) {
				String inviteUserURL = app_.getCoreSettings().optString("inviteUserURL", "");
				if (inviteUserURL.isEmpty()) {
					item.setEnabled(false);
					item.setVisible(false);
				} else {
					item.setEnabled(enabled);
				}
			}

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each URL item checks its setting again, so an empty value starts no viewer even if the
		// menu was prepared earlier.
		if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.menu_quit) {
			app_.quit(false, "USER_QUIT", "");
		}
		else if (item.getItemId() == R.id.menu_invite_guest) {
			app_.getGuestCallHandler().inviteGuest(this);
		}
		else if (item.getItemId() == R.id.menu_about ) {
			if ( aboutDialog_ == null )
				aboutDialog_ = Dialogs.createAboutDialog(app_, this);
			aboutDialog_.show();
		}
		else if (item.getItemId() == R.id.menu_account ) {
			Dialogs.createAccountDetailDialog(app_, this).show();
		}
		else if (item.getItemId() == R.id.menu_contactlist_add) {
			// The contact and history actions are forwarded to the child activity only if the
			// application currently holds one.
			ContactListActivity contactListActivity = app_.getContactListActivity();
			if (contactListActivity != null) {
				contactListActivity.handleMenuContactListAdd(item);
			}
		}
		else if (item.getItemId() == R.id.menu_history_clear) {
			HistoryActivity historyActivity = app_.getHistoryActivity();
			if (historyActivity != null) {
				historyActivity.handleMenuClearHistory(item);
			}
		}
		else if (item.getItemId() == R.id.menu_change_pwd) {
			String changePasswordURL = app_.getCoreSettings().optString("changePasswordURL", "");
			if (changePasswordURL.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(changePasswordURL));
				startActivity(intent);
			}
		}
		else if (item.getItemId() == R.id.menu_manage_account) {
			String url = app_.getCoreSettings().optString("manageAccountURL", "");
			if (url.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
		else if (item.getItemId() == R.id.menu_help) {
			String url = app_.getCoreSettings().optString("onlineHelpURL", "");
			if (url.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
		else if (item.getItemId() == R.id.menu_addmeeting) {
			Intent intent = new Intent();
			intent.setClass(this, DetailsActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("type", "meeting");
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.menu_invite_user) {
			Intents.inviteUser(this,
					app_.getCurrentUserDisplayName(),
					app_.getCoreSettings().optString("inviteUserURL", ""));
		}
		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Called when the activity is already running and receives a new intent, e.g. a second
		// call link.
		Log.d(TAG, "OnNewIntent()");
		super.onNewIntent(intent);
		handleIncomingIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Re-syncs the screen after a configuration change.
		syncGUI();
	}

	private void handleIncomingIntent(final Intent intent) {
		if (intent == null) {
			Log.w(TAG, "Delivered null intent.");
		} else {
			Log.i(TAG, "Delivered intent=" + intent.toString());
			String action = intent.getAction();
			if (action == null) {
				Log.w(TAG, "Intent without an action, discarding intent (" + intent.toString() + ").");
			} else if (action.equals(Intent.ACTION_VIEW)) {
				final Uri uri = intent.getData();
				if (uri != null) {
					final String uriString = uri.toString();
					// dial string is everything after "<scheme>://"
					if (uri.getScheme().length()+3 < uriString.length()) {
						String dialString = uriString.substring(uri.getScheme().length()+3);

						// When not registered, the call is queued whatever the line state; when
						// registered, it is queued only on a free line; a registered, busy line
						// ignores the URI.
						if (app_.getEndpointHandler().getRegisterStatus() != EndpointStatus.REGISTERED) {
							// not registered yet: remember the URI and queue the call
							app_.setOriginalPendingURI(uriString);
							app_.getLineHandler().postMakeCall(dialString);
						} else if (app_.getLineHandler().isFree()) {
							// try URI
							app_.setOriginalPendingURI(uriString);
							app_.getLineHandler().postMakeCall(dialString);
						}
					}
				}
				else {
					Log.e(TAG, "Intent ACTION_VIEW without URI, missing mandatory information, intent discarded.");
				}
			} else if (action.equals(INTENT_ACTION_SHOW_CHAT_MESSAGES)) {
				// The chat shown involves two participants: the local user as "contact:self" and
				// the contact from the extra.
				Object contactUriObj = intent.getExtras().get(INTENT_EXTRA_KEY_CONTACTURI);
				String contactUri = contactUriObj.toString();
				ChatParticipant[] participants = new ChatParticipant[]{
						new ChatParticipant("contact:self"),
						new ChatParticipant(contactUri)
				};
				// The chats tab is selected before asking the application for the chats activity;
				// the messages are shown only if one is available.
				tabHost_.setCurrentTabByTag(TABID_CHATS);
				app_.waitChatActivityCreation();
				if (app_.getChatsActivity() != null) {
					app_.getChatsActivity().showChatMessages(participants);
				}
			}
		}
	}

	/**
	 * Every editor action on the dial field is consumed, even with a busy line; a call is placed
	 * only on a free line with non-empty text, using the text as both target and name.
	 */
	public boolean onEditorAction(final TextView view, final int imeAction, final KeyEvent event) {
		boolean handled = false;
		if (view == dialStringEdit_) {
			LineHandler line = app_.getLineHandler();
			if (line.getStatus() == LineStatus.FREE) {
				inputMethodManager_.hideSoftInputFromWindow(dialStringEdit_.getWindowToken(), 0);
				String dialString = dialStringEdit_.getText().toString();
				if (dialString.length() > 0) {
					// make call
					app_.getConferencesHandler().addParticipant(dialString, dialString);
				}
			}
			handled = true;
		}
		return handled;
	}

	public void onCallResult(final String subtype) {
		// Posted to the UI thread so callers on any thread can report call results.
		runOnUiThread( new Runnable() {
			public void run() {
				String message;
				// Known failure subtypes get their own toast text and unknown ones a generic text;
				// REDIRECTING and normal or local disconnects produce no message.
				if (subtype.equals("DISCONNECTED_BUSY")) {
					message = getString(R.string.msg_callfailed_busy);
				} else if (subtype.equals("DISCONNECTED_REJECT")) {
					message = getString(R.string.msg_callfailed_reject);
				} else if (subtype.equals("DISCONNECTED_UNREACHABLE")) {
					message = getString(R.string.msg_callfailed_unreachable);
				} else if (subtype.equals("DISCONNECTED_UNANSWERED")) {
					message = getString(R.string.msg_callfailed_unanswered);
				} else if (subtype.equals("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_REMOTE")) {
					message = getString(R.string.msg_callfailed_media_encryption_required_remote);
				} else if (subtype.equals("DISCONNECTED_MEDIA_ENCRYPTION_REQUIRED_LOCAL")) {
					message = getString(R.string.msg_callfailed_media_encryption_required_local);
				} else if (subtype.equals("REDIRECTING")) {
					message = null;
					Log.i(TAG, "Redirecting...");
				} else if (subtype.equals("DISCONNECTED_LOCAL") ||
							subtype.equals("DISCONNECTED_NORMAL")) {
					message = null;
					// A guest login ends the application as soon as its call ends normally.
					if (app_.getGuestCallHandler().isGuestLogin()) {
						app_.quit(true, "GUEST_CALL_TERMINATED", "");
					}
				} else {
					message = getString(R.string.msg_callfailed_generic);
				}
				if (message != null) {
					ToastNotification.show(MainActivity.this,
							message, Toast.LENGTH_LONG);
					// For a guest login a failure toast is shown first and the quit follows 3500
					// ms later, carrying the same message.
					if (app_.getGuestCallHandler().isGuestLogin()) {
						final String s = message;
						waitHandler_.postDelayed(
								new Runnable() {
									public void run() {
										app_.quit(true, "GUEST_CALL_TERMINATED", s);
									}
								}, 3500);
					}
				} else {
					// No message and not a redirect means the call ended normally, so the screen
					// moves from the video tab to history.
					if ( ! subtype.equals("REDIRECTING") ) {
						// call ended normally: leave the video tab
						if (tabHost_.getCurrentTabTag() == TABID_VIEW) {
							selectTab(TABID_HISTORY);
						}
					}
				}
			}
		});
	}

	public void setDialString(final String dialString) {
		// Posted to the UI thread; setText fires the TextWatcher, so the searches and the clear
		// button follow the new text.
		runOnUiThread( new Runnable() {
			public void run() {
				dialStringEdit_.setText(dialString);
			}
		});
	}

	/**
	 * Core events need no handling here; every event is accepted.
	 */
	public boolean onEvent(String event, JSONObject jsonDetails, String rawEvent) {
		return true;
	}

	public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
		// Once core settings arrive, the dial field's keyboard becomes text or numeric according
		// to the alphanumeric default; setRawInputType changes only the content type.
		if (command.equals("getCoreSettings")) {
			if (app_.isDialstringDefaultAlphanumeric()) {
				dialStringEdit_.setRawInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				dialStringEdit_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}

		return true;
	}

	public void quitWithMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				// Only the first call builds and shows the dialog; this class never clears
				// quitDialog_, so further quit messages of the same instance are dropped.
				if (quitDialog_ == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					if (title != null) {builder.setTitle(title);}
					// Not cancelable, and the key listener consumes every key including Back, so
					// the Quit button is the only way to close it.
					builder.setCancelable(false);
					builder.setOnKeyListener(
						new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Indicate that the keypress was handled.
								return true;
							}
						});
					builder.setMessage(message);
					builder.setPositiveButton(getString(R.string.msg_button_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								app_.quit(false, "USER_MSG_QUIT", "");
							}
						});
					quitDialog_ = builder.create();
					quitDialog_.show();
				}
			}
		});
	}

	public void showMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Unlike quitWithMessage, each call builds a new cancelable dialog, so several
				// messages may stack.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle( title );
				builder.setCancelable(true);
				builder.setMessage(message);

				builder.setPositiveButton(getString(R.string.msg_button_ok), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	public void onClick(View v) {
		// The call button's action follows the line: free places a call when text is present; busy
		// drops the call unless conferencing, call escalation and a connected conference all hold,
		// in which case the text is added as a participant.
		if (v == callButton_) {
			inputMethodManager_.hideSoftInputFromWindow(dialStringEdit_.getWindowToken(), 0);
			String dialString = dialStringEdit_.getText().toString();
			LineHandler line = app_.getLineHandler();
			if (line.getStatus() == LineStatus.FREE) {
				if (dialString.length() > 0) {
					// make call
					app_.getConferencesHandler().addParticipant(dialString, dialString);
				}
			} else {
				if ( ! app_.isConferencingEnabled() ||
						! app_.getConferencesHandler().isCallEscalationEnabled() ||
						! app_.getConferencesHandler().isConferenceConnected() ) {
					// drop call
					line.dropCall(false);
				} else {
					if (dialString.length() > 0) {
						// make call
						app_.getConferencesHandler().addParticipant(dialString, dialString);
					}
				}
			}
		} else if (v == clearButton_) {
			// Clearing goes through setDialString so the TextWatcher resets the searches and the
			// clear button.
			setDialString("");
		}
	}

	//##-------------------------------------------------
	// implementation of android.text.TextWatcher

	public void afterTextChanged(Editable s) {
		// Each edit filters contacts, history and conferences with the same text.
		app_.getContactsHandler().searchContact(s.toString());
		app_.getHistoryHandler().searchHistoryEntry(s.toString());
		app_.getConferencesHandler().search(s.toString());
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button shows "X" and is enabled only while the field holds text.
		if (s.length() == 0) {
			clearButton_.setText("");
			clearButton_.setEnabled(false);
		} else {
			clearButton_.setText("X");
			clearButton_.setEnabled(true);
		}
	}

	//##------------------------------------------------------------------------------
	// needs to be for updating the status
	public void syncGUI() {
		// Every update is posted to the UI thread, so syncGUI may be called from any thread and
		// any number of times.
		runOnUiThread(new Runnable() {
			public void run() {
				Status appStatus = app_.getStatus();
				// Tabs are appended once, only after core settings are non-empty, because the chat
				// and conferencing tabs depend on them.
				if ((app_.getCoreSettings().length()>0) && (tabsAdded_ == false)) {
					addExtendedTabs();
					tabsAdded_ = true;
				}

				// The startup overlay is shown for every pre-ready status, including while
				// credentials are asked for.
				if (appStatus == Status.INITIALIZING_APP ||
						appStatus == Status.WAITING_SERVICE_STARTUP ||
						appStatus == Status.INITIALIZING_CORE ||
						appStatus == Status.CREDENTIALS_REQUIRED ||
						appStatus == Status.AUTHENTICATING)
				{
					if (startupDialog_ != null) {
						startupDialog_.show();
					}
				} if (appStatus == Status.INITIALIZATION_SUCCESSFUL) {
					if (startupDialog_ != null) {
						startupDialog_.dismiss();
						startupDialog_ = null;
					}
				}
				// The quitting overlay is created lazily and shown on every pass while the
				// application quits; dismissQuittingDialog and onDestroy remove it.
				if (app_.isQuitting()) {
					if (quittingDialog_ == null) {
						quittingDialog_ = new ProgressOverlay(MainActivity.this, R.style.Theme_ProgressOverlay);
					}
					quittingDialog_.show();
				}

				// At most one status branch of this chain runs per pass; credentials trigger the
				// login screen only when not quitting.
				if (app_.getStatus() == Status.CREDENTIALS_REQUIRED &&
						!app_.isQuitting()) {
					app_.showLoginActivity();
				} else if (app_.getStatus() == Status.UNSUPPORTED_ARCH_WARNING) {

					// On an unsupported CPU the call button is disabled, and a non-cancelable
					// warning lets the user continue with SDK initialisation or quit.
					callButton_.setImageResource(R.drawable.ic_call_disabled);
					callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
					callButton_.setEnabled(false);

					if (unsupportedARMEABIDialog_ == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle( getString(R.string.msg_warning_unsupported_cpu_title ));
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.msg_warning_unsupported_armeabi_message));
						builder.setPositiveButton(getString(R.string.msg_button_continue),
								new DialogInterface.OnClickListener() {
						        	public void onClick(DialogInterface dialog, int whichButton) {
						        		app_.initMelleraSDK();
						        	}
						        });
						builder.setNegativeButton(getString(R.string.msg_button_quit),
								new DialogInterface.OnClickListener() {
						        	public void onClick(DialogInterface dialog, int whichButton) {
						            	app_.quit(false, "USER_MSG_QUIT", "");
						        	}
						        });
						unsupportedARMEABIDialog_ = builder.create();
					}
					// The warning is built once and shown only when not already visible, so
					// repeated passes do not stack it.
					if (!unsupportedARMEABIDialog_.isShowing()) {
						unsupportedARMEABIDialog_.show();
					}
				} else if (app_.getStatus() == Status.INITIALIZING_CORE) {
					callButton_.setImageResource(R.drawable.ic_call_disabled);
					callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
					callButton_.setEnabled(false);
				} else if (app_.getStatus() == Status.INITIALIZATION_SUCCESSFUL) {
					LineHandler line = app_.getLineHandler();
					ConferencesHandler conferences = app_.getConferencesHandler();
					// show or hide the answer dialog for incoming conferences
					if (conferences.isIncomingConference()) {
						// The answer dialog tracks incoming conferences: shown while one exists,
						// otherwise its handled flag is reset and it is dismissed.
						answerDialog_.show(conferences);
					} else {
						answerDialog_.setHandled(false);
						if (answerDialog_.isShowing()) {
							answerDialog_.dismiss();
						}
					}

					// On a busy line the button icon matches onClick's branch: a drop icon when
					// onClick would drop the call, a plus icon when it would add a participant.
					if ( ! line.isFree() ) {
						if ( !app_.isConferencingEnabled() ||
							 !app_.getConferencesHandler().isCallEscalationEnabled() ||
							 !app_.getConferencesHandler().isConferenceConnected() ) {

							callButton_.setImageResource(R.drawable.ic_drop);
							callButton_.setBackgroundResource(R.color.color_drop_red_light);
						} else {
							callButton_.setImageResource(R.drawable.ic_plus);
							callButton_.setBackgroundResource(R.color.call_button_bg_green);
						}
						callButton_.setEnabled(true);
						dialStringEdit_.setEnabled(true);

						// The wake lock is taken at DIALTONE and REMOTE_RINGING, released at
						// EARLYMEDIA, CONNECTED and DISCONNECTED, and left unchanged at INCOMING.
						LineStatus callStatus = line.getStatus();
						if ( callStatus == LineStatus.DIALTONE) {
							// keep the screen on while dialing
							if ( ! wakeLockDialing_.isHeld() ) {
								wakeLockDialing_.acquire();
							}						
						} else if ( callStatus == LineStatus.INCOMING ) {
							// incoming call
						} else if ( callStatus == LineStatus.REMOTE_RINGING ) {
							if ( ! wakeLockDialing_.isHeld() ) {
								wakeLockDialing_.acquire();
							}
						} else if ( callStatus == LineStatus.EARLYMEDIA ) {
							if ( wakeLockDialing_.isHeld() ) {
								wakeLockDialing_.release();
							}
						} else if ( callStatus == LineStatus.CONNECTED ) {
							// call connected, release lock if held
							if ( wakeLockDialing_.isHeld() ) {
								wakeLockDialing_.release();
							}
							// blink view when call is connected
							if (tabHost_.getCurrentTabTag().equals(TABID_VIEW)) {
								blinkTab(TABID_VIEW, false);
							} else {
								blinkTab(TABID_VIEW, true);
							}
						} else if ( callStatus == LineStatus.DISCONNECTED ) {
							//call disconnected, release lock
							if ( wakeLockDialing_.isHeld() ) {
								wakeLockDialing_.release();
							}
						}
					} else {
						// no active call
						// release lock when call is dropped
						if ( wakeLockDialing_.isHeld() ) {
							wakeLockDialing_.release();
						}
						// With no call, blinking stops and the call button is enabled only once
						// the endpoint is registered.
						blinkTab(TABID_VIEW, false);

						callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
						if ( app_.getEndpointHandler().getRegisterStatus() == EndpointStatus.REGISTERED ) {
							callButton_.setImageResource(R.drawable.ic_call_enabled);
							callButton_.setEnabled(true);
							dialStringEdit_.setEnabled(true);
						}
					}

					// disable on non-registered states
					if (app_.getEndpointHandler().getRegisterStatus() != EndpointStatus.REGISTERED) {
						callButton_.setImageResource(R.drawable.ic_call_disabled);
						callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);
						callButton_.setEnabled(false);
						dialStringEdit_.setEnabled(false);
						answerDialog_.setHandled(false);
						if (answerDialog_.isShowing()) {
							answerDialog_.dismiss();
						}
						if ( wakeLockDialing_.isHeld() ) {
							wakeLockDialing_.release();
						}
					}

					// At most one system warning is handled per pass, oldest first.
					JSONObject jsonEvent = app_.popOldestSystemWarningJO();
					if (jsonEvent != null) {
						try {
							JSONObject jsonDetail = jsonEvent.getJSONObject("details");
							if (jsonDetail != null) {
								String warning = jsonDetail.getString("warning");
								Log.e(TAG, "System warning: " + warning);
								// The unsupported-device warning is shown once per application
								// version: the version stored in preferences is compared with the
								// current one, which is stored when it differs; without app info
								// it shows every time.
								if (warning.equals("unsupportedDevice")) {
									SharedPreferences prefs = getSharedPreferences(
											SettingsActivity.getConfigureName(), MODE_PRIVATE);
									String version = prefs.getString(
											getString(R.string.key_systemWarning_unsupportedDevice), "");
									boolean showMessage = true;
									JSONObject appInfoJson = app_.getAppInfo();
									if (appInfoJson != null) {
										String appversioncode = appInfoJson.optString("version", "?.?.??");
										if (version.equals(appversioncode)) {
											// The warning has been already shown for this version of the softphone.
											showMessage = false;
										} else {
											// The version changed, save it for next time.
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString(
													getString(R.string.key_systemWarning_unsupportedDevice),
													appversioncode);
											editor.commit();
										}
									}
									if (showMessage) {
										// The message embeds the reported device model, or
										// "unknown" when absent.
										String message = String.format(getString(R.string.msg_systemWarning_unsupportedDevice),
												jsonDetail.optString("model", "unknown"));
										Log.d("SYSWARN", "Shoe sys warn event.");
										showMessage(getString(R.string.msg_systemError_deviceError_title), message);
									}
								} else if (warning.equals("audioPlaybackFailure")) {
									// not handled
								}
							}
						} catch (JSONException e) {
							// This should never happen, just report the error.
							Log.e(TAG, "A JSONException is occurred error: " + e.getMessage());
						}
					}
				} else if (app_.getStatus() == Status.SYSTEM_ERROR) {
					// Every system error, known or not, leads to quitWithMessage with a matching
					// text.
					JSONObject jsonEvent = app_.getLastSystemErrorJO();
					if (jsonEvent != null) {
						try {
							JSONObject jsonDetail = jsonEvent.getJSONObject("details");
							if (jsonDetail != null) {
								String error = jsonDetail.getString("error");
								Log.e(TAG, "System Error: " + error);
								if (error.equals("unreachableDNS")) {
									quitWithMessage(getString(R.string.msg_systemError_networkError_title),
										getString(R.string.msg_systemError_unreachableDNS));
								} else if (error.equals("networkFailure")) {
									quitWithMessage(getString(R.string.msg_systemError_networkError_title),
										getString(R.string.msg_systemError_networkFailure));
								} else if (error.equals("unlicensedDevice")) {
									String msg = String.format(getString(R.string.msg_systemError_unlicensedDevice),
											jsonDetail.optString("model", "unknown"));
									quitWithMessage(getString(R.string.msg_systemError_deviceError_title), msg);
								} else {
									quitWithMessage(getString(R.string.msg_systemError_generic_error),
										getString(R.string.msg_systemError_generic_error));
								}
							}
						} catch (JSONException e) {
							// This should never happen, just report the error.
							Log.e(TAG, "A JSONException is occurred error: " + e.getMessage());
						}
					}
				} else if (app_.getStatus() == Status.PROVISIONING_ERROR) {
					// Six known provisioning error codes quit with their own text; other codes
					// show nothing.
					JSONObject jsonEvent = app_.getLastProvisioningErrorJO();
					try {
						JSONObject jsonDetail = jsonEvent.getJSONObject("details");
						if (jsonDetail != null) {
							String error = jsonDetail.getString("error");
							Log.e(TAG, "Provisioning Error: " + error);
							if (error.equals("unsupported")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_unsupported));
							} else if (error.equals("invalidServerVersion")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_invalidServerVersion));
							} else if (error.equals("serverNotConfigured")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_serverNotConfigured));
							} else if (error.equals("serverConnectionFailure")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_serverConnectionFailure));
							} else if (error.equals("unlicensedPlatform")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_unlicensedPlatform));
							} else if (error.equals("missingServerSDKLicense")) {
								quitWithMessage(getString(R.string.msg_provisioningError_title),
									getString(R.string.msg_provisioningError_unlicensedSDK));
							}
						}
					} catch (JSONException e) {
						// This should never happen, just report the error.
						Log.e(TAG, "A JSONException is occurred error: " + e.getMessage());
					}
				} else if (app_.getStatus() == Status.SDK_INIT_FAILED) {
					quitWithMessage(getString(R.string.msg_sdk_init_failed),
							getString(R.string.msg_sdk_init_failed));
				} else if (app_.getStatus() == Status.QUIT_ASAP) {
					String quitAsapMessage = app_.getQuitAsapMessage();
					quitWithMessage(getString(R.string.msg_quitAsap_title), quitAsapMessage);
				}

				// Sync the banner: color, alignment and size limited to the call button height.
				Bitmap bmp = app_.getBannerHandler().getBannerImage();
				JSONObject bannerConfiguration = app_.getBannerHandler().getBannerConfigure();
				if (bmp != null && bannerConfiguration != null) {
					String backgroundColor = bannerConfiguration.optString("backgroundColor", "");
					String alignment = bannerConfiguration.optString("alignment", "");
					// The color string must be in a form Color.parseColor accepts, such as
					// "#RRGGBB".
					if (backgroundColor.length() > 0) {
						bannerLayout_.setBackgroundColor(Color.parseColor(backgroundColor));
					}
					// Alignment is compared ignoring case; values other than left, center and
					// right keep the current gravity.
					if (alignment.equalsIgnoreCase("left")) {
						bannerLayout_.setGravity(Gravity.LEFT);
					}
					if (alignment.equalsIgnoreCase("center")) {
						bannerLayout_.setGravity(Gravity.CENTER);
					}
					if (alignment.equalsIgnoreCase("right")) {
						bannerLayout_.setGravity(Gravity.RIGHT);
					}
					bannerImage_.setImageBitmap(bmp);
					bannerImage_.setVisibility(View.VISIBLE);

					int callButtonHeight = callButton_.getHeight();
					LinearLayout.LayoutParams params =
							(LinearLayout.LayoutParams) bannerImage_.getLayoutParams();

					int h = bmp.getHeight();
					int w = bmp.getWidth();
					// Images taller than the call button are scaled to its height keeping aspect
					// ratio; e.g. a 300x200 bitmap and a 100 px button give factor 0.5, so
					// 150x100. Shorter images keep their size.
					if (bmp.getHeight() > callButtonHeight) {
						float scaleFactor = ((float) callButtonHeight) / h;
						h = callButtonHeight;
						w = (int) Math.ceil(w * scaleFactor);
					}
					params.height = h;
					params.width = w;
					bannerImage_.setLayoutParams(params);
				} else {
					bannerImage_.setVisibility(View.GONE);
				}
			}
		});
	}

	public boolean isForeground() {
		return isForeground_;
	}

	//##----------------------------------------------------------
	// implementation of View.OnFocusChangeListener

	public void onFocusChange(View v, boolean hasFocus) {
		// The soft keyboard is hidden when the dial field loses focus; focus changes of other
		// views are only logged.
		if ( v == dialStringEdit_ ) {
			if ( hasFocus == false ) {
				inputMethodManager_.hideSoftInputFromWindow(dialStringEdit_.getWindowToken(), 0);
			}
		} else {
			Log.i(TAG, "Focus of " + v.toString() + " changed, hasFocus: " + hasFocus);
		}
	}

	//##----------------------------------------------------------
	// implementation of View.OnTouchListener

	public boolean onTouch(View v, MotionEvent event) {
		if ( v == dialStringEdit_ ) {
			Configuration config = getResources().getConfiguration();
			// With a hardware keyboard open, touching the dial field forces focus onto it;
			// returning false lets the field still handle the touch itself.
			if ( config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ) {
				// force focus on dialString
	    		dialStringEdit_.requestFocusFromTouch();
	    		Log.i(TAG, "DialString touched, force focus on DialString.");
			}
		}
		return false;
	}

	//##----------------------------------------------------------

	public void selectTab(final String tabId) {
		// Already on the tab means nothing to do; unknown tags, or tags whose tab was not added,
		// are ignored in the posted step.
		if (tabHost_.getCurrentTabTag().equals(tabId)) {
			// already selected
			return;
		}

		final Integer index = tabIdToIndexMap_.get(tabId);

		runOnUiThread(new Runnable() {
			public void run() {
				if (index != null && (index.intValue()<tabHost_.getTabWidget().getChildCount())) {
					tabHost_.setCurrentTab(index);
				}
			}
		});
	}

	//##----------------------------------------------------------

	private void addExtendedTabs()
	{
		// Guest logins get no contacts, history or chats tab; conferences depends on conferencing,
		// and the video tab always comes last, e.g. a full non-guest set gives contacts 0, history
		// 1, chats 2, conferences 3, view 4.
		if ( ! app_.getGuestCallHandler().isGuestLogin() )
		{
			appendTab(ContactListActivity.class, TABID_CONTACTS,
					getString(R.string.tab_contacts_title),
					R.drawable.tab_contacts_selector);
			appendTab(HistoryActivity.class, TABID_HISTORY,
					getString(R.string.tab_history_title),
					R.drawable.tab_history_selector);
			if (app_.isChatEnabled()) {
				appendTab(ChatsActivity.class, TABID_CHATS,
						getString(R.string.tab_chatlist_title),
						R.drawable.tab_chat_selector);
			}
		}

		if (app_.isConferencingEnabled()) {
			appendTab(ConferencesActivity.class, TABID_CONFERENCES,
					getString(R.string.tab_conferences_title),
					R.drawable.tab_conferences_selector);
		}
		appendTab(VideoActivity.class, TABID_VIEW,
				getString(R.string.tab_view_title),
				R.drawable.tab_view_selector);

		// Registers this activity as the listener so fullscreen requests and the video activity
		// reference reach it.
		VideoActivity.setVideoActivityListener(this);

		// Select another tab and then the stored one, so the selection is applied at least once and a
		// re-created activity shows the tab it had. A stored -1 (no tabs yet) gives the first tab.
		int idx = Math.max(0, app_.getGuiStatusStore().mainActivity_selectedTab);
		// Example: a stored 1 selects 0 then 1, a stored 3 selects 1 then 3, and a stored 0
		// selects 1 then 0, so the final selection always follows a change.
		if (idx == 1) {
			tabHost_.setCurrentTab(0);
		} else {
			tabHost_.setCurrentTab(1);
		}
		tabHost_.setCurrentTab(idx);
	}
	
	private void appendTab(Class<?> klass, String tabId, String indicatorText, int drawableId) {
		// Each tab indicator is inflated from the tabs_bg layout and given its text and icon.
		final View view = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		final TextView tv = (TextView) view.findViewById(R.id.tabText);
		tv.setText(indicatorText);
		final ImageView iv = (ImageView) view.findViewById(R.id.tabImage);
	    iv.setImageResource(drawableId);

	    final Intent intent = new Intent(this, klass);
	    final TabHost.TabSpec spec = tabHost_.newTabSpec(tabId);
	    spec.setIndicator(view).setContent (new TabHost.TabContentFactory() {
	         public View createTabContent(String tag) {return view;}
	    });
        // This second setContent replaces the factory set just above, so the tab shows the
        // activity started from the intent.
        spec.setContent(intent);
        tabHost_.addTab(spec);

		// Recorded after addTab, so child count minus one is this tab's position.
		tabIdToIndexMap_.put(tabId, tabHost_.getTabWidget().getChildCount()-1);
	}

	private void blinkTab(String tabId, boolean blink) {
		Integer index = tabIdToIndexMap_.get(tabId);
		// Missing or out-of-range tabs make this a no-op, e.g. before the tabs are added.
		if (index == null || (index.intValue()>=tabHost_.getTabWidget().getChildCount())) {
			return;
		}
		View view = tabHost_.getTabWidget().getChildAt(index.intValue()).findViewById(R.id.tabImage);
		if (blink) {
			// Started only when no animation runs, so repeated syncGUI passes do not restart it;
			// the icon fades from 1 to 0 in 500 ms and back without end, a one-second cycle.
			if (view.getAnimation() == null) {
				// the tab isn't blinking, start it
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(500);
				animation.setInterpolator(new LinearInterpolator());
				animation.setRepeatCount(Animation.INFINITE);
				animation.setRepeatMode(Animation.REVERSE);
				view.startAnimation(animation);
			}
		} else {
			Animation anim = view.getAnimation();
			if (anim != null) {
				// the tab is blinking, stop it
				view.clearAnimation();
				view.setAnimation(null);
			}
		}
	}

	private void blinkTabBadge(String tabId, boolean blink) {
		Integer index = tabIdToIndexMap_.get(tabId);
		// Same blink rule as blinkTab, applied to the tab's badge text instead of its icon.
		if (index == null || (index.intValue()>=tabHost_.getTabWidget().getChildCount())) {
			return;
		}
		TextView badge = (TextView)
				tabHost_.getTabWidget().getChildAt(index.intValue()).findViewById(R.id.tabBadge);
		if (blink) {
			if (badge.getAnimation() == null) {
				// the tab isn't blinking, start it
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(500);
				animation.setInterpolator(new LinearInterpolator());
				animation.setRepeatCount(Animation.INFINITE);
				animation.setRepeatMode(Animation.REVERSE);
				badge.startAnimation(animation);
			}
		} else {
			Animation anim = badge.getAnimation();
			if (anim != null) {
				// the tab is blinking, stop it
				badge.clearAnimation();
				badge.setAnimation(null);
			}
		}
	}

	private void setTabBadgeValue(String tabId, boolean visible, String text) {
		Integer index = tabIdToIndexMap_.get(tabId);
		// Shows or hides the tab's badge and sets its text; an unknown or absent tab is ignored.
		if (index == null || (index.intValue()>=tabHost_.getTabWidget().getChildCount())) {
			return;
		}
		TextView badge = (TextView)
				tabHost_.getTabWidget().getChildAt(index.intValue()).findViewById(R.id.tabBadge);
		badge.setVisibility(visible ? View.VISIBLE : View.GONE);
		badge.setText(text);
	}

	/**
	 * @see VideoActivityListener
	 */
	public void onFullscreenRequest(final boolean fullscreen) {
		// The tab strip fades out or in over 250 ms and is disabled while fullscreen; GONE is
		// applied only when the fade ends so the fade stays visible.
		Log.d("MelleraSDK", "Will Set View visibility to " + (fullscreen ? "View.GONE" : "View.VISIBLE") + ".");
		final View view = tabHost_.getTabWidget();
		view.setEnabled(!fullscreen);
		AlphaAnimation animation;
		if (fullscreen) {
			animation = new AlphaAnimation(1, 0);
		} else {
			animation = new AlphaAnimation(0, 1);
		}
		animation.setDuration(250);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(fullscreen? View.GONE : View.VISIBLE);
				view.clearAnimation();
				view.setAnimation(null);
			}
		});
		// A hidden strip is made visible first so a fade-in can be seen at all.
		if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
		if (fullscreen) {
			// The action bar is hidden or shown at once, without the fade.
			getActionBar().hide();
		} else {
			getActionBar().show();
		}
	}
	
	/**
	 * @see VideoActivityListener
	 */
	public synchronized void onVideoActivityAvailable(VideoActivity activity) {
		// Stored so onTabChanged can leave fullscreen when the user switches away from the video
		// tab.
		videoActivity_ = activity;
	}

	/**
	 * @see android.widget.TabHost.OnTabChangeListener
	 * @param tabId
	 */
	public void onTabChanged(String tabId) {
		// The dial field and banner appear only on the contacts, history and conferences tabs, and
		// never for guest logins.
		int visibility = View.GONE;
		// Dial string and banner are shown only on the contacts, history and conferences tabs
		if (!app_.getGuestCallHandler().isGuestLogin() &&
				(tabId.equals(TABID_CONTACTS) || tabId.equals(TABID_HISTORY) ||
				 tabId.equals(TABID_CONFERENCES))) {
			visibility = View.VISIBLE;
		}
		dialLayout_.setVisibility(visibility);
		bannerLayout_.setVisibility(visibility);
		
		// Opening the video tab stops its badge blinking; leaving for another tab ends fullscreen
		// and, with a connected call, starts the badge blinking.
		if (tabId.equals(TABID_VIEW)) {
			// stop blinking of view tab badge
			blinkTabBadge(TABID_VIEW, false);
		} else {
			// leave fullscreen when leaving the view tab
			if (videoActivity_ != null) {
				if (videoActivity_.isFullscreen()) videoActivity_.requestFullscreen(false);
			}
			// start blinking view tab badge when leaving this tab and established call exists
			LineHandler line = app_.getLineHandler();
			if (line.getStatus() == LineStatus.CONNECTED) {
				blinkTabBadge(TABID_VIEW, true);
			}
		}
	}

	/**
	 * Setting the field to null lets a later quit create a fresh overlay in syncGUI.
	 */
	public void dismissQuittingDialog() {
		if (quittingDialog_ != null) {
			quittingDialog_.dismiss();
			quittingDialog_ = null;
		}
	}
}
// ##---------------------------------------------------------------
