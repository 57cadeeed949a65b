/*
 * Drives the startup screen: a two-tab TabHost offering a normal login and a guest call, wired to
 * the shared MiroidApplication instance. onCreate inflates both tabs, picks the opening tab from
 * any pending dial URI or the last guest restart, and fills in the guest fields from that URI.
 * syncGUI copies saved preferences and stored error text into the widgets and runs again on start,
 * on state restore, on configuration change and after the About dialog. The two click handlers
 * save input, call app_.performAuthentication and show the progress dialog. The application
 * reports the result back through onLoginSuccessful, onLoginFailed or onGuestCallFailed.
 */
package com.mellera.miroid.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.android.utils.DialStringURI;
import com.mellera.android.utils.MD5;
import com.mellera.miroid.GuestCallHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.regex.Pattern;

/**
 * Registered on the application in onCreate and cleared in onDestroy, so the application can
 * report login and guest-call outcomes back to it. It also serves as click listener for both
 * action buttons and as editor-action listener for four edit boxes.
 */
public class LoginActivity extends TabActivity
	implements
		TabHost.OnTabChangeListener,
		TextView.OnEditorActionListener,
		View.OnClickListener
{
	/**
	 * Static but reassigned by each instance in onCreate, so log lines carry the product name and
	 * the identity hash of the most recently created activity.
	 */
	private static       String TAG;
	
	/** 'login' tab */
	private static final String TABID_LOGIN                                          = "login";
	/** 'guest call' tab */
	private static final String TABID_GUESTCALL                                      = "guest_call";
		
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState so error texts and the
	 * server-supplied link survive activity recreation.
	 */
	private static final String STATE_ERRORLOGINTEXT                                 = "errorLoginText";
	private static final String STATE_ERRORGUESTTEXT                                 = "errorGuestText";
	private static final String STATE_OVERRIDEFORGOTPASSWORDLINK                    = "overrideForgotPasswordLink";
	
	/**
	 * Fetched in onCreate; every later method assumes onCreate has already run and this is
	 * non-null.
	 */
	private MiroidApplication      app_                                              = null;
	/**
	 * Set true in onRestart, onStart and onResume, and false in onPause and onStop, so it reads
	 * true only between start and pause or stop.
	 */
	private boolean                isForeground_                                     = false;
	private TabHost                tabHost_                                          = null;
	  
	// Tabs pages
	private View                   loginLayout_                                      = null;
	private View                   guestLayout_                                      = null;
	
	// Login tab items
	private TextView               error_                                            = null;
	private EditText               usernameEditBox_                                  = null;
	private EditText               passwordEditBox_                                  = null;
	private EditText               serverEditBox_                                    = null;
	private CheckBox               autologinCheckbox_                                = null;
	private CheckBox               rememberPasswordCheckbox_                         = null;
	private TextView               needAccountLink_                                  = null;
	private TextView               forgotPasswordLink_                               = null;
	private TextView               onlineHelpLink_                                   = null;
	private Button                 loginButton_                                      = null;
	private ProgressDialog         loginProgressDialog_                              = null;
	
	// Dialogs
	private Dialog                 aboutDialog_;  
	
	/**
	 * Null until a failure is reported or restored; syncGUI shows the matching error view only
	 * when the text is non-null.
	 */
	private String                 errorLoginText_;
	private String                 errorGuestText_;
	/**
	 * Link supplied with a login failure; when non-empty it wins over the resource URL in
	 * getForgotPasswordLink.
	 */
	private String                 overrideForgotPasswordLink_;
	/**
	 * Stays null until showOnlineHelpURL is called, and while it is null or empty syncGUI hides
	 * the help link.
	 */
	private String                 onlineHelpURL_;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Guest call tab
	private TextView               errorGuest_                                       = null;
	private EditText               displayNameEditBox_                               = null;
	private EditText               calledPartyEditBox_                               = null;
	private Button                 callGuestButton_                                  = null;

	//////////////////////////////////////////////////////////////////////////////////////////
	
	private InputMethodManager inputMethodManager_;
		
	/**
	 * Item ids added at runtime to the username context menu; onContextItemSelected matches them
	 * to switch the keyboard type.
	 */
	static final private int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC  = 501;
	static final private int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC       = 502;
		
	/**
	 * Starts from the application setting in onCreate; onStart applies it, and the context menu
	 * flips it.
	 */
	private boolean        isKeyboardAlphanumeric_ = true;
	
	/**
	 * Called when the activity is first created.
	 * @param icicle The saved instance state, if any.
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
				
		// Set product string to find logs
		app_ = MiroidApplication.getInstance();
		TAG = app_.getProductName() + "_StartupContainerActivity@" + Integer.toHexString(System.identityHashCode(this));
		
		setContentView(R.layout.startup_container);
		
		this.tabHost_ = getTabHost();
		
		// appendTab returns the same content view the TabHost displays, so the later findViewById
		// calls on these two views reach widgets that are really shown.
		this.loginLayout_ = appendTab(R.layout.login, TABID_LOGIN, getString(R.string.login_tab_title));
		this.guestLayout_ = appendTab(R.layout.guest_call, TABID_GUESTCALL, getString(R.string.guestcall_tab_title));
		this.tabHost_.setOnTabChangedListener(this);			
		
		// If we have started with an 'app://' URI, then switch to a sensible tab.
		if (app_.isPendingCall())
		{			
			// A valid pending URI whose dialing options contain "guest=" opens the guest tab. Any
			// other pending URI opens the login tab.
			DialStringURI dialUri = new DialStringURI(app_.getOriginalPendingURI(), app_.isAuthenticationRequiresServerAddress());
			if (dialUri.isValid() && dialUri.getDialingOptions().contains("guest="))
				this.tabHost_.setCurrentTabByTag(TABID_GUESTCALL);
			else
				this.tabHost_.setCurrentTabByTag(TABID_LOGIN);
		}
		else if (app_.getGuestCallHandler().lastRestartWasAfterGuestCall())
		{
			// With no pending call, the guest tab is reopened when the last restart followed a
			// guest call, so its error can be seen there.
			this.tabHost_.setCurrentTabByTag(TABID_GUESTCALL);
		}
		else
			this.tabHost_.setCurrentTabByTag(TABID_LOGIN);
		
		// Grab the version info...
		String version = "";
		// On NameNotFoundException the version stays as the empty string and the label is set to
		// empty text.
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Oops.
			// Nothing really, our packagename should always show us OK.
			// But if it doesn't, we fall back to an empty string.
		}
		TextView versionLabel = (TextView)findViewById(R.id.textVersion);
		if (versionLabel != null)
		{
			if (version.isEmpty())
				versionLabel.setText("");
			else
				versionLabel.setText(version);
		}
		
		this.inputMethodManager_ = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// Login widgets
		this.error_                    = (TextView)this.loginLayout_.findViewById(R.id.textview_login_error);
		this.usernameEditBox_          = (EditText)this.loginLayout_.findViewById(R.id.edittext_login_username);
		this.passwordEditBox_          = (EditText)this.loginLayout_.findViewById(R.id.edittext_login_password);
		this.serverEditBox_            = (EditText)this.loginLayout_.findViewById(R.id.edittext_login_server);
		this.autologinCheckbox_        = (CheckBox)this.loginLayout_.findViewById(R.id.checkbox_login_signauto);
		this.rememberPasswordCheckbox_ = (CheckBox)this.loginLayout_.findViewById(R.id.checkbox_login_remember_password);
		// Lets a long press on the username box open the menu built in onCreateContextMenu.
		registerForContextMenu(usernameEditBox_);
		
		this.passwordEditBox_.setOnEditorActionListener(this);
		this.serverEditBox_.setOnEditorActionListener(this);
		this.usernameEditBox_.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.serverEditBox_.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// Only the flag is stored here; onStart applies the matching raw input type to the
		// username box.
		isKeyboardAlphanumeric_ = app_.isLoginKeyboardUseAlphanum();
		
		// Created once and reused by both click handlers. Because it is not cancelable, only
		// onLoginSuccessful, onLoginFailed, onGuestCallFailed or onDestroy dismiss it.
		loginProgressDialog_ = new ProgressDialog(this);
		loginProgressDialog_.setTitle("");
		loginProgressDialog_.setMessage(this.getString(R.string.msg_login_inprogressdialog));
		loginProgressDialog_.setIndeterminate(true);
		loginProgressDialog_.setCancelable(false);
		
		this.loginButton_ = (Button) findViewById(R.id.button_login_login);
		this.loginButton_.setOnClickListener(this);
		
		// Deal with the 'need account' link
		String linkText = this.getString(R.string.login_link_need_account);
		String linkHref = this.getString(R.string.login_link_need_account_href);
		needAccountLink_ = (TextView) findViewById(R.id.link_login_need_account);
		// The link is hidden when either the label or the href resource is empty, so a
		// half-configured link never shows.
		if ((linkText.length() == 0) || (linkHref.length() == 0))
		{
			// If either the link or the text is missing, don't show anything at all.
			needAccountLink_.setVisibility(View.GONE);
		}
		else
		{
			needAccountLink_.setVisibility(View.VISIBLE);
			needAccountLink_.setText(linkText, TextView.BufferType.SPANNABLE);
			needAccountLink_.setClickable(true);
			Spannable str = (Spannable) needAccountLink_.getText();
			str.setSpan(new UnderlineSpan(), 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			needAccountLink_.setOnClickListener
			(
				new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						// Go to the configured URL.
						String linkHref = getString(R.string.login_link_need_account_href);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
						startActivity(intent);
					}
				}
			);
		}
		
		// The forgot password is a bit more complicated
		linkText = getString(R.string.login_link_forgot_password);
		// Unlike the need-account link, this one is always populated here; syncGUI decides whether
		// it is visible.
		forgotPasswordLink_ = (TextView)findViewById(R.id.link_login_forgot_password);
		
		forgotPasswordLink_.setText(linkText, TextView.BufferType.SPANNABLE);
		forgotPasswordLink_.setClickable(true);
		Spannable str = (Spannable) forgotPasswordLink_.getText();
		str.setSpan(new UnderlineSpan(), 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		forgotPasswordLink_.setOnClickListener
		(
			new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					// Go to the configured or server-supplied URL.
					String linkHref = getForgotPasswordLink();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
					startActivity(intent);
				}
			}
		);
		
		this.onlineHelpLink_ = (TextView) findViewById(R.id.link_login_online_help);
		linkText = getString(R.string.link_login_online_help_text);		
		onlineHelpLink_.setText(linkText, TextView.BufferType.SPANNABLE);
		onlineHelpLink_.setClickable(true);
		str = (Spannable) onlineHelpLink_.getText();
		str.setSpan(new UnderlineSpan(), 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		onlineHelpLink_.setOnClickListener
		(
			new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{					
					// Reads the field at click time, so a URL passed later through
					// showOnlineHelpURL is used. The link is only visible while the URL is
					// non-empty.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlineHelpURL_));
					startActivity(intent);
				}
			}
		);
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// Guest call widgets
		this.errorGuest_           = (TextView)this.guestLayout_.findViewById(R.id.textview_guestcall_error);
		this.displayNameEditBox_   = (EditText)this.guestLayout_.findViewById(R.id.edittext_guestcall_displayname);
		this.calledPartyEditBox_   = (EditText)this.guestLayout_.findViewById(R.id.edittext_guestcall_calledname);
		this.callGuestButton_      = (Button)this.guestLayout_.findViewById(R.id.button_guestcall_call);

		this.displayNameEditBox_.setOnEditorActionListener(this);
		this.calledPartyEditBox_.setOnEditorActionListener(this);
		this.displayNameEditBox_.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.calledPartyEditBox_.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		//Set the guest call field display values.
		String pendingDialString;
		// A pending call's URI takes priority over the dial string cached by the last guest call.
		if(app_.isPendingCall())
			pendingDialString = app_.getOriginalPendingURI().toString().trim();
		else
			pendingDialString = app_.getGuestCallHandler().getLastGuestDialString();
		
		String dialingOptions = "";
		// When the string is valid the called box shows party@server, or just the party when there
		// is no called server, and the dialing options are kept for the guest-name check below.
		// Otherwise the box is cleared.
		DialStringURI dialUri = new DialStringURI(pendingDialString, app_.isAuthenticationRequiresServerAddress());
		if ( dialUri.isValid())
		{
			String text = dialUri.getCalledParty();
			if (dialUri.getCalledServer() != null && !dialUri.getCalledServer().isEmpty())
				text += "@" + dialUri.getCalledServer();
			calledPartyEditBox_.setText(text);
			dialingOptions = dialUri.getDialingOptions();
		}
		else
			calledPartyEditBox_.setText("");
		
		String guestNameFromDialString = app_.getGuestCallHandler().getGuestDisplayName();
		// Check for a 'guest=' dialing option.
		if (dialingOptions.contains("guest=") && app_.isPendingCall())
		{
			// Takes the text after "guest=" up to the next ';'. For example, options
			// "guest=Ann;x=1" give "Ann;x=1" and then "Ann". An empty result falls back to the
			// cached display name instead of overwriting it.
			guestNameFromDialString = dialingOptions.substring(dialingOptions.indexOf("guest=")+6);
			if (guestNameFromDialString.contains(";"))
				guestNameFromDialString = guestNameFromDialString.substring(0, guestNameFromDialString.indexOf(";"));
			
			// Cache the guest display name.
			if(guestNameFromDialString.length() > 0)
				app_.getGuestCallHandler().setGuestDisplayName(guestNameFromDialString);
			else
				guestNameFromDialString = app_.getGuestCallHandler().getGuestDisplayName();
		}
				
		// Caps the prefilled name at 32 characters, so a 40-character name keeps only its first
		// 32.
		if (guestNameFromDialString.length() > 32) 
			guestNameFromDialString = guestNameFromDialString.substring(0, 32);

		displayNameEditBox_.setText(guestNameFromDialString);
		callGuestButton_.setOnClickListener(this);
		
		// If our last guest restart failed, put up an error message.
		if(app_.getGuestCallHandler().lastRestartWasAfterGuestCall())
		{
			// An empty message means the last guest restart recorded no error, so nothing is
			// shown.
			String errorMsg = app_.getGuestCallHandler().lastRestartErrorMsg();
			if(errorMsg.length() > 0)
				showGuestErrorMessage(errorMsg);
		}
		
		// From here on the application can call back into this instance; onDestroy removes the
		// reference only if it still points here.
		app_.setLoginActivity(this);
	}

	/**
	 * @see Activity#onRestart()
	 */ 
	@Override
	public void onRestart()
	{
		super.onRestart();
		isForeground_ = true;
	}
	
	/**
	 * @see Activity#onStart()
	 */ 
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Runs before the keyboard type is applied. After recreation, onRestoreInstanceState runs
		// after onStart and calls syncGUI again with the restored errors.
		syncGUI();
				
		isForeground_ = true;
		
		// Setting the raw type changes the keyboard the username box asks for without touching its
		// text.
		if (isKeyboardAlphanumeric_)
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
		else
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);		
	}

	/**
	 * @see Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		isForeground_ = true;		
	}
		
	/**
	 * @see Activity#onPause()
	 */
	@Override
	public void onPause()
	{			
		super.onPause();
		
		isForeground_ = false;
	}

	/**
	 * @see Activity#onStop()
	 */ 
	@Override
	protected void onStop()
	{
		super.onStop();
		
		isForeground_ = false;
	}
		
	/**
	 * @see Activity#onDestroy()
	 */
	public void onDestroy()
	{
		// Dismisses a showing progress dialog and clears the application's reference only when it
		// still points at this instance, so a newer LoginActivity that has already registered
		// keeps its registration.
		super.onDestroy();
		
		// Dismiss the login in progress dialog
		if ((loginProgressDialog_ != null) && loginProgressDialog_.isShowing())
		{
			loginProgressDialog_.dismiss();
		}
		
		// Remove our reference, if it's still valid.
		if (app_.getLoginActivity() == this)
			app_.setLoginActivity(null);		
	}
		
	/**
	 * Handle instance state save.
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		// Saved before calling super; any of the three values may be null, and after restore a
		// null keeps its error view hidden.
		savedInstanceState.putString(STATE_ERRORLOGINTEXT, errorLoginText_);
		savedInstanceState.putString(STATE_ERRORGUESTTEXT, errorGuestText_);
		savedInstanceState.putString(STATE_OVERRIDEFORGOTPASSWORDLINK, overrideForgotPasswordLink_);
		super.onSaveInstanceState(savedInstanceState); 
	}
	
	/**
	 * Handle instance state restore.
	 */
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
	{
		// Restores the three fields and calls syncGUI, which shows an error view for each non-null
		// error text.
		super.onRestoreInstanceState(savedInstanceState); 
		
		// Restore the error messages
		errorLoginText_             = savedInstanceState.getString(STATE_ERRORLOGINTEXT);
		errorGuestText_             = savedInstanceState.getString(STATE_ERRORGUESTTEXT);
		overrideForgotPasswordLink_ = savedInstanceState.getString(STATE_OVERRIDEFORGOTPASSWORDLINK);
		
		// Refresh the display with the restored state.
		syncGUI();
	}
	
	/**
	 * Create and set up the tab.
	 * @param contentId Layout resource of the tab content
	 * @param tabId
	 * @param indicatorText
	 * @return The inflated tab content view
	 */
	private View appendTab (int contentId, String tabId, String indicatorText)
	{
		// The indicator is a separate inflated view holding only the tab title.
		View view = LayoutInflater.from(this).inflate(R.layout.startup_tabs_bg, null);
		TextView tv = (TextView)view.findViewById(R.id.tabText);
		
	    // Set the text label.
	    tv.setText(indicatorText);
	    
	    // Create the tab spec.
	    TabHost.TabSpec spec = tabHost_.newTabSpec(tabId);
	    spec.setIndicator(view);
	    
	    final View content;
	    {
		    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Inflated once here. The factory below returns this same instance, which is why the
		    // caller can look up widgets in the returned view.
		    content = inflater.inflate(contentId, null);
	    }
	    
	    spec.setContent
	    (
			new TabHost.TabContentFactory()
			{
				public View createTabContent(String tag)
				{
					// Returns the prebuilt view whatever tag is passed.
					return content;
				}
			}	    		    	
	    );
	    
	    tabHost_.addTab(spec);
	    
		return content;
	}
	
	/**
	 * Callback for the tab host.
	 * @see TabHost.OnTabChangeListener#onTabChanged(String)
	 */
	@Override
	public void onTabChanged(String tabId)
	{
	}
	
	/**
	 * Determine if the Activity is in the foreground.
	 * @return true if the Activity is in the foreground
	 */
	public boolean isForeground()
	{
		// Reflects the lifecycle flag kept by the start, resume, pause and stop callbacks.
		return isForeground_;
	}
	
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    }
	 
	/**
	 * @see Activity#onConfigurationChanged(Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Re-sync after rotation also reapplies saved preferences to the fields, subject to the
		// rules in syncGUI.
		super.onConfigurationChanged(newConfig);
		
		// Re-sync the GUI to ensure the right buttons in-focus after rotation.
		syncGUI();
	}
		
	/**
	 * Callback from Back button.
	 * @see /Activity#onBackPressed
	 */
	@Override
	public void onBackPressed()
	{
		// Finish the Activity
		finish();
		
		// Closes this screen and asks the application to quit with reason "USER_QUIT" and an empty
		// message.
		app_.quit(false, "USER_QUIT", "");
	}
	
	/**
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clear any existing menu
		menu.clear();
		
		// Add login menu items
		getMenuInflater().inflate(R.menu.login, menu);
		
		// Returning true shows the menu; it is cleared first so items are not added twice.
		return true;
	}
	
	/**
	 * Handle selections from the options menu.
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.menu_login_quit)
        {
        	// Finish the Activity
        	finish();
        	
        	// Quits the same way as the Back button.
        	app_.quit(false, "USER_QUIT", "");
        }
        else if (item.getItemId() == R.id.menu_login_about)
        {
        	// The About dialog is built on first use and reused afterwards.
        	if (aboutDialog_ == null)
        	{
        		aboutDialog_ = Dialogs.createAboutDialog(app_, this);
        	}
        	
        	aboutDialog_.show();
        	
        	// Re-sync the display.
    		syncGUI();
        } 
        
        // The super result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
    	// Only the two ids added in onCreateContextMenu are handled; any other item returns false.
    	boolean handled = false;
    	if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC)
    	{
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
			isKeyboardAlphanumeric_ = true;
			handled = true;
    	}
    	else if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC)
    	{
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			isKeyboardAlphanumeric_ = false;
			handled = true;
    	}
    	
    	// Restarting input makes an active soft keyboard switch to the new type at once instead of
    	// on the next focus.
    	if (handled && inputMethodManager_.isActive(usernameEditBox_))
    	{
    		inputMethodManager_.restartInput(usernameEditBox_);
    	}
    	
    	return handled;
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	if (usernameEditBox_ == view)
    	{
        	// Only the option that switches away from the current mode is offered, so the menu
        	// always holds exactly one item.
        	if (isKeyboardAlphanumeric_)
        	{
        		menu.add(0, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC, 0, R.string.login_username_menu_use_numeric_keyboard);
        	}
        	else
        	{
        		menu.add(0, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC, 0, R.string.login_username_menu_use_alphanumeric_keyboard);
        	}
    	}
    }
		
	/**
	 * Log-in was successful.  Finish with an 'OK' result.
	 */
	public void onLoginSuccessful ()
	{
		// Clear the 'quit' reason.
		app_.setLastQuitReasonAndMsg("", "");
		
		// Dismiss the login in progress dialog
		if (loginProgressDialog_ != null)
			loginProgressDialog_.dismiss();
		
		// Now finish this activity, returning the 'OK' result.
		setResult(RESULT_OK);
		// RESULT_OK goes to whichever activity started this one; the quit reason was cleared above
		// so it does not show later.
		finish();
	}
    
    /**
     * Show a message to ask user to validate their account.
     * @param validateURL
     */
    public void showValidateAccount (final String validateURL)
    {
    	// Building and showing the dialog is posted to the UI thread so the method can be called
    	// from any thread.
    	this.runOnUiThread
    	(
			new Runnable()
			{
				public void run()
				{
			        Dialog dialog = Dialogs.createValidateAccountDialog(LoginActivity.this, validateURL);
			        dialog.show();
				}
			}
    	);  		
    }
    
    /**
     * Makes sure the online help link is shown with the correct URL.
     * @param url The URL to use on the link
     */
    public void showOnlineHelpURL(final String url)
    {
    	// The field is written on the calling thread; syncGUI then reads it on the UI thread to
    	// set the link's visibility.
    	onlineHelpURL_ = url;
    	
    	this.runOnUiThread
    	(
			new Runnable()
			{
				public void run()
				{
					syncGUI();
				}
			}
    	);
    }
	
	/**
	 * Called to handle a login failed condition.
	 */
	public void onLoginFailed(final String error, final String forgotPwdLink)
	{
		// The error text is stored before posting so a later syncGUI or state save also sees it.
		Log.w(TAG, "Login FAILED. Error=\"" + error + "\",");
		
		// Store the error.
		errorLoginText_ = error;
		
		// Dismiss the login in progress dialog
		if (loginProgressDialog_ != null)
			loginProgressDialog_.dismiss();

		// Show the messages on the UI thread.
		this.runOnUiThread
    	(
			new Runnable()
			{
				public void run()
				{
					// A non-empty link makes the forgot-password link visible; it is stored even
					// when empty, and then getForgotPasswordLink falls back to the resource URL.
					if (forgotPwdLink != null && !forgotPwdLink.isEmpty())
					{
						forgotPasswordLink_.setVisibility(View.VISIBLE);
					}
					
					overrideForgotPasswordLink_ = forgotPwdLink;
					
					error_.setVisibility(View.VISIBLE);
					error_.setText(error);					
				}
			}
    	);				
	}
	
	/**
	 * Stores the error, dismisses the progress dialog, shows the message on the guest tab and
	 * clears the pending call dial string.
	 */
	public void onGuestCallFailed(String error)
	{
		Log.w(TAG, "GuestCall FAILED. Error=\"" + error + "\",");
		
		// Store the error.
		errorGuestText_ = error;
		
		// Dismiss the login in progress dialog
		if (loginProgressDialog_ != null)
			loginProgressDialog_.dismiss();
		
		showGuestErrorMessage(error);
		// Clearing the pending dial string stops a later login from carrying the failed guest call
		// forward.
		app_.getLineHandler().setPendingCallDialString(null);	
	}
	
	@Override
	public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
	{
		// Switch on the actionId to see if we're done.
		boolean handled = false;
		// Hiding the keyboard is also what marks the action handled; returning false leaves the
		// editor's default action, such as moving to the next field, in place.
		boolean hideSoftKeyboard = false;
		
		// For ClearSea clients...
		if (app_.isClearSeaClient() == true)
		{
			// ...only the 'server' field hides the keyboard.
			if (v == serverEditBox_)
				hideSoftKeyboard = true;
		}
		else
		{
			// Otherwise hide after any field.
			hideSoftKeyboard = true;
		}
		
		// Hide the keyboard, if appropriate.
		if (hideSoftKeyboard)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handled = true;
		}
		  			
		return handled;
	}
	
	/**
	 * Sync the UI so that it reflects the current state of the application.
	 */
	private void syncGUI()
	{
		// Ensure display is up-to-date (saved preferences)
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		// Prefills the username only when the box is empty, so text the user typed survives the
		// many syncGUI calls.
		String username = prefs.getString(getString(R.string.key_login_username), "").trim();
		// A username the user has typed stays.
		if (usernameEditBox_.length() == 0)
			this.usernameEditBox_.setText(username);        
        
		// The server box is shown and refilled from preferences, or from the default resource, on
		// every call, which replaces any unsaved edit. Its IME options move from password to
		// server and finish there.
		if (app_.isAuthenticationRequiresServerAddress())
		{
			serverEditBox_.setVisibility(View.VISIBLE);
			
			String server = prefs.getString(getString(R.string.key_login_server), getString(R.string.login_text_server_default_value)).trim();
			this.serverEditBox_.setText(server);
			
			passwordEditBox_.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
			serverEditBox_.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		}
		else
		{
			serverEditBox_.setVisibility(View.GONE);
		}
		
		// Restore checkbox selections
		if (prefs.getBoolean(getString(R.string.key_login_autologin), false))
		{
			// The saved password is loaded when either auto-login or remember-password was saved
			// as checked; these checks only tick boxes and never untick them.
			this.autologinCheckbox_.setChecked(true);
			this.passwordEditBox_.setText(prefs.getString(getString(R.string.key_login_password), ""));
		}
		if (prefs.getBoolean(getString(R.string.key_login_remember_password), false))
		{
			this.rememberPasswordCheckbox_.setChecked(true);
			this.passwordEditBox_.setText(prefs.getString(getString(R.string.key_login_password), ""));
		}
        
		// Focus goes to the username box when no username is saved, otherwise to the password box.
		if (username.length() == 0)
			usernameEditBox_.requestFocus();
		else
			passwordEditBox_.requestFocus();
		
		// If we have an error, show it.
		if (this.errorLoginText_ != null)
		{
			this.error_.setVisibility(View.VISIBLE);
			this.error_.setText(errorLoginText_);
		}
		if (errorGuestText_ != null)
		{
			this.errorGuest_.setVisibility(View.VISIBLE);
			this.errorGuest_.setText(errorGuestText_);			
		}
		
		// The link is hidden when its label resource is empty or when no override or resource URL
		// is available.
		if (getString(R.string.login_link_forgot_password).isEmpty() || getForgotPasswordLink().isEmpty())
		{
			forgotPasswordLink_.setVisibility(View.GONE);
		}
		else
		{
			forgotPasswordLink_.setVisibility(View.VISIBLE);
		}		
		
		if (onlineHelpURL_ == null || onlineHelpURL_.isEmpty())
			onlineHelpLink_.setVisibility(View.GONE);
		else
			onlineHelpLink_.setVisibility(View.VISIBLE);
	}
		
	public void showGuestErrorMessage (final String msg)
	{
		// Posted to the UI thread because onGuestCallFailed may be called from another thread.
		this.runOnUiThread
		(
			new Runnable ()
			{
				@Override
				public void run ()
				{
					errorGuest_.setVisibility(View.VISIBLE);
					errorGuest_.setText(msg);
				}
			}
		);
	}

	//Implements View.OnClickListener
	@Override
	public void onClick(View view) 
	{
		// Dispatches by identity to one of the two buttons registered in onCreate; other views are
		// ignored.
		if (view == loginButton_)
		{	
			handleClickLogin();
		}
		else if (view == callGuestButton_)
		{		
			handleClickGuestCall();
		}
	}
	
	private void handleClickLogin()
	{
		// Username and server are trimmed but the password is kept exactly as typed.
		String username = usernameEditBox_.getText().toString().trim();
		String password = passwordEditBox_.getText().toString();
        String server   = serverEditBox_.getText().toString().trim();
        
		Log.i(TAG, "Stored credentials.");
		
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
		
		// Update saved prefs with filled in username and password.
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(this.getString(R.string.key_login_username), username);
		editor.putString(getString(R.string.key_login_server), server);
		editor.putBoolean(getString(R.string.key_login_autologin), autologinCheckbox_.isChecked());
		editor.putBoolean(getString(R.string.key_login_remember_password), rememberPasswordCheckbox_.isChecked());
		
		// When neither checkbox is ticked, the saved password is overwritten with an empty string,
		// so an earlier one is not kept.
		boolean storePassword = false;
		
		// Only store the password if auto-login or remember-password is checked.
		if (autologinCheckbox_.isChecked() || rememberPasswordCheckbox_.isChecked())
			storePassword = true;
		
		if (storePassword)
			editor.putString(getString(R.string.key_login_password), password);
		else
			editor.putString(getString(R.string.key_login_password), "");
		
		// commit writes the preferences synchronously before authentication starts.
		editor.commit();
		
		// Cancel out the Guest Login status.
		app_.getGuestCallHandler().setGuestLogin(false);
		
		// Authentication runs through the application. Its outcome comes back through
		// onLoginSuccessful or onLoginFailed, which dismiss the dialog shown next.
		app_.performAuthentication(username, password, server);
		
		// Show the login-in-progress dialog box.
		loginProgressDialog_.show();
	}
	
	private void handleClickGuestCall()
	{
		// Set guest login status.
		GuestCallHandler gcHandler = app_.getGuestCallHandler();
		
		// The guest flag is set first; handleClickLogin clears it again for a normal login.
		gcHandler.setGuestLogin(true);
		
		// Find out what the user typed.
		String displayName = this.displayNameEditBox_.getText().toString().trim();
		gcHandler.setGuestDisplayName(displayName);		
		gcHandler.setSignalingGuestDisplayName(displayName);		

		// Check the display name for a _SRV[IP]_ substring.
		// Everything from that marker on is appended to the username.
		String displayName_srv = "";
		// Pattern.split drops trailing empty strings, so "Bob_SRV_" yields one token and is
		// ignored, as is a name with two markers. "Bob_SRV_abc" yields ["Bob","abc"], so the
		// suffix becomes "_SRV_abc" and the signaling name becomes "Bob".
		Pattern srvOrsrvip = Pattern.compile("(_SRV_)|(_SRVIP_)");
		String[] tokens = srvOrsrvip.split(displayName);
		if(tokens.length == 2)
		{
			displayName_srv = displayName.substring(tokens[0].length());
			gcHandler.setSignalingGuestDisplayName(tokens[0]);
		}
		
		String dialString = this.calledPartyEditBox_.getText().toString().trim();      
		
		String party  = "";
		String server = "";
		// With server addressing, "alice@host" splits into party "alice" and server "host".
		// Without an '@' both stay empty, and the validity check below decides the outcome.
		// Without server addressing, the whole text becomes the party.
		if(app_.isAuthenticationRequiresServerAddress() && dialString.contains("@"))
		{
			party = dialString.substring(0, dialString.indexOf("@"));
			server = dialString.substring(dialString.indexOf("@")+1);	
		}
		else if (!app_.isAuthenticationRequiresServerAddress())
		{
			party = dialString;
		}

		String dialingOptions = "";
		String scheme = "";

		// Put back any dialing options
		DialStringURI dialUri = new DialStringURI(app_.getOriginalPendingURI(), app_.isAuthenticationRequiresServerAddress());
		if (dialUri.isValid())
		{
			dialingOptions = dialUri.getDialingOptions();
			scheme = dialUri.getScheme();
		}

		if (scheme.isEmpty())
			scheme = "app";

		String pendingDialString = scheme + "://" + party + (server.isEmpty() ? "" : "@" + server); 	

		if (dialingOptions.length() > 0)
			pendingDialString += ";" + dialingOptions;
		
		// Create the guest username
		int currentMillis = Math.abs( (int)System.currentTimeMillis() );
		// Both parts are concatenated without a separator: a millis value of 12345 and a seed of
		// 678 give "__guest__12345678". The seed lies between 0 and 9999999999.
		long randomSeed = (long)Math.floor(Math.random() * 9999999999.0);
		
		DialStringURI newDialStringURI = new DialStringURI(pendingDialString, 
                                                           app_.isAuthenticationRequiresServerAddress());
		
		if(newDialStringURI.isValid())
		{
			String username = "__guest__" + currentMillis + randomSeed;
			// The password is the MD5 of the username plus a fixed suffix, computed before the
			// _SRV suffix is appended to the username.
			String password = MD5.compute( username + "<GUEST_PASSWORD_SALT>" );

			if( !displayName_srv.isEmpty() )
				username += displayName_srv;

			// Without server-address authentication, fold the server into the party.
			if(!app_.isAuthenticationRequiresServerAddress())
			{
				if (server != null && !server.isEmpty())
					party += "@" + server;
				// A null server is passed to performAuthentication when server addressing is off.
				server = null;
			}		

			// Cache the pending party and the last dial string.
			app_.getLineHandler().setPendingCallDialString(party);
			app_.getGuestCallHandler().setLastGuestDialString(pendingDialString);

			app_.performAuthentication(username, password, server);		

			// Show the login-in-progress dialog box.
			loginProgressDialog_.show();	
		}
		else
		{
			// An invalid string never reaches authentication; the error appears on the guest tab
			// and any pending dial string is cleared.
			showGuestErrorMessage(this.getString(R.string.guestcall_invalid_dialstring));
			app_.getLineHandler().setPendingCallDialString(null);
		}
	}
	
	private String getForgotPasswordLink()
	{
		// A non-empty server-supplied link overrides the configured resource URL; null or empty
		// falls back to the resource.
		if (overrideForgotPasswordLink_ != null && ! overrideForgotPasswordLink_.isEmpty())
			return overrideForgotPasswordLink_;
		else
			return getString(R.string.login_link_forgot_password_href);
	}
}
