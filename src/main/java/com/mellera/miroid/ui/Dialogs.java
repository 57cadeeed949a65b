/*
 * Builds the application's stand-alone dialogs through static factory methods. Each one puts a
 * layout into a title-less Dialog, or builds an AlertDialog, fills it from the application's JSON
 * settings and returns it without showing it, so the caller decides when to display it. The about
 * dialog opens the license dialog from its button, and its text view reveals SIP registration
 * details in a toast after a long press. The account-details dialog copies tapped values to the
 * clipboard and can open an external number list. The validation dialog opens a given link from
 * its positive button.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Holds no state. All four methods are static and need a live Activity as host.
 */
public class Dialogs {

	/**
	 * Creates a dialog to show a license text. The license text is loaded from
	 * specified file. Caution this method could block for IO access to load the
	 * file.
	 * 
	 * @param act
	 *            Hosting activity
	 * @param licenseFileName
	 *            Name of file including the text
	 * @param title
	 *            Title of the license dialog.
	 * @return an instance of the new dialog object
	 */
	public static Dialog createLicenseDialogByFileName(Activity act,
			String licenseFileName, String title) {

		// The file is opened from the package's assets, so licenseFileName is a path relative to
		// the assets folder.
		AssetManager am = act.getAssets();
		// This stays empty when opening the file fails, so the dialog still appears with blank
		// text instead of failing.
		String message = "";

		// try-with-resources closes the stream on both the success path and the exception path.
		try (InputStream is = am.open(licenseFileName)) {
			if (is != null) {
				// The buffer is sized from available(), and the bytes are decoded with the
				// platform default charset.
				byte[] rawText = new byte[is.available()];
				is.read(rawText);
				message = new String(rawText);
			}
		} catch (IOException e) {
			// IOException is only logged. The method goes on to build the dialog with whatever
			// message holds.
			Log.w("LicenseDialog", "Failed to open text file " + licenseFileName
					+ ".");
		}

		Dialog dialog = new Dialog(act);

		// Window features must be requested before setContentView, or Android throws. The other
		// custom dialogs here keep the same order.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
		dialog.setContentView(R.layout.license);

		TextView t = (TextView) dialog.findViewById(R.id.license_title);
		t.setText(title);

		t = (TextView) dialog.findViewById(R.id.license_text);
		// setTextSize(float) takes scaled pixels, so 11 follows the user's font scale.
		t.setTextSize(11);
		t.setText(message);

		return dialog;
	}

	/**
	 * Create the "about" dialog. This will show the name, version, build number
	 * and company of the application as well as a button for the third party
	 * licenses.
	 * 
	 * @param app
	 *            application
	 * @param activity
	 *            Hosting activity
	 * @return an instance of the new dialog object
	 */
	public static Dialog createAboutDialog(final MiroidApplication app, final Activity activity) {

		// All values are read once with opt* fallbacks, so a missing key shows a placeholder such
		// as ?.?.?? or ???? instead of failing.
		final JSONObject jsonAppInfo = app.getAppInfo();
		final JSONObject jsonLicenseInfo = app.getLicenseInfo();
		final JSONObject jsonCoreSettings = app.getCoreSettings();
		final String version = jsonAppInfo.optString("version", "?.?.??");
		final String buildNumber = jsonAppInfo.optString("buildNumber", "????");
		final String company = jsonLicenseInfo.optString("company", "Mellera");
		
		String message;
		// The two format strings take different argument counts: three (name, version, build) in
		// this branch and four in the other, which adds the company.
		if( app.isClearSeaClient() ) {
			message = app.getString( R.string.dialog_about_text_clearsea );
			message = String.format(message, app.getString(R.string.app_name), version,
					buildNumber);
		}
		else {
			message = app.getString( R.string.dialog_about_text_default );
			message = String.format(message, app.getString(R.string.app_name), version,
					buildNumber, company );
		}

		final Dialog dialog = new Dialog(activity);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
		dialog.setContentView(R.layout.about);

		ImageView img = (ImageView) dialog.findViewById(R.id.about_customer_logo);
		Drawable customerLogo = app.getResources().getDrawable(R.drawable.about_customer_logo);
		// A bitmap of at most 1x1 pixels counts as having no logo, and the view is removed from
		// the layout. Any other drawable type, or a larger bitmap, stays visible.
		if (customerLogo != null && customerLogo instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) customerLogo).getBitmap();
			if (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1) {
				img.setVisibility(View.GONE);
			}
		}

		TextView t = (TextView) dialog.findViewById(R.id.about_text);
		t.setText(message);
		t.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("AboutDialog", "Duration: " + (event.getEventTime() - event.getDownTime()));

				// A long press on the text shows the SIP registration details
				if( event.getAction() == MotionEvent.ACTION_UP ) {
					// The press length is the up time minus the down time. For example, down at
					// 5000 ms and up at 6200 ms gives 1200, which passes the 1000 ms threshold and
					// shows the toast. Shorter taps do nothing.
					if( event.getEventTime() - event.getDownTime() > 1000 ) {
						String title = jsonCoreSettings.optString("sip_registrar", "NOT_REGISTERED" );
						// The string grows in a fixed order. With no registrar set, registrar TLS
						// off and only UDP on, it reads NOT_REGISTERED/REG_NO_TLS/UDP/v followed
						// by versionMCS.
						title = title + "/" + ((jsonCoreSettings.optBoolean("sip_registrar_useTLS", false))?"REG_TLS":"REG_NO_TLS");
						
						if( jsonCoreSettings.optBoolean("sip_useTCP", false ) ) {
							title = title + "/TCP";
						}
						
						if( jsonCoreSettings.optBoolean("sip_useUDP", false ) ) {
							title = title + "/UDP";
						}
						
						if( jsonCoreSettings.optBoolean("sip_useTLS", false ) ) {
							title = title + "/TLS";
						}
						
						title += "/v" + jsonCoreSettings.optString("versionMCS", "UNKONOWN" );
						
						ToastNotification.show(activity, title, Toast.LENGTH_SHORT );
					}
				}
				// Returning true consumes every touch event, so the text view gets no default
				// click or selection handling.
				return true;
			}
		});
		
		Button tpl_btn = (Button) dialog.findViewById(R.id.third_party_licenses_button);
		tpl_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = activity.getString( R.string.dialog_third_party_licenses_text );
				// A new license dialog is built on each click, and its asset read runs on the UI
				// thread before it is shown.
				Dialog dlg = createLicenseDialogByFileName( activity, "third_party_licenses.txt", title);
				dlg.show();
			}
		});

		// The SPANNABLE buffer type stores the label as a Spannable, so styling spans can be
		// applied later.
		tpl_btn.setText(app.getString(R.string.dialog_about_button_third_party_licenses),
				TextView.BufferType.SPANNABLE);

		return dialog;
	}
	
	/**
	 * Create the "account details" dialog. This will show the SIP details of the current
	 * account.
	 * 
	 * @param app
	 *            application
	 * @param activity
	 *            Hosting activity
	 * @return an instance of the new dialog object
	 */
	public static Dialog createAccountDetailDialog(final MiroidApplication app, final Activity activity) {

		// Settings are read once when the dialog is built. Values shown do not refresh while it
		// stays open.
		final JSONObject jsonCoreSettings = app.getCoreSettings();
		
		// This single listener is shared by the title, PSTN and extension views. It copies the
		// tapped view's text to the clipboard under an empty label, then toasts the copied text
		// through the account_detail_copy format.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				if( v instanceof TextView ) {
					ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("", ((TextView)v).getText() );
					clipboard.setPrimaryClip(clip);
					
					String format = activity.getString( R.string.account_detail_copy );
					ToastNotification.show(activity, String.format(format, ((TextView)v).getText().toString() ), Toast.LENGTH_SHORT);
					return;
				}
			}
		};
		
		final Dialog dialog = new Dialog(activity);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
		dialog.setContentView(R.layout.account_details);

		TextView tvTitle = (TextView)dialog.findViewById(R.id.account_detail_title);
		TextView tvPstn = (TextView)dialog.findViewById(R.id.account_detail_pstn_value);
		TextView tvExtension = (TextView)dialog.findViewById(R.id.account_detail_extension_value);
		TextView tvStatus = (TextView)dialog.findViewById(R.id.account_detail_status);
		TextView tvLink = (TextView)dialog.findViewById(R.id.account_detail_word_wide_pstn_link);
		TextView tvTunnelEnabled= (TextView)dialog.findViewById(R.id.account_detail_tunnel_enabled);
		
		// Only the alias, PSTN and extension views are clickable for copying. The status and
		// tunnel views are not.
		tvTitle.setClickable(true);
		tvTitle.setOnClickListener(onClickListener);
		
		tvPstn.setClickable(true);
		tvPstn.setOnClickListener(onClickListener);
		
		tvExtension.setClickable(true);
		tvExtension.setOnClickListener(onClickListener);
					
		String sip_alias = jsonCoreSettings.optString("sip_alias","");
		tvTitle.setText( sip_alias );
		
		// Fallback chain: groupPstnInboundNumber first, then clusterInboundPSTNCfg.primaryNumber,
		// then a localized "no value" string. For example, an empty group number with a cluster
		// primary number shows the cluster number.
		String pstn = jsonCoreSettings.optString("groupPstnInboundNumber","");
		if (pstn.isEmpty()) {
			JSONObject clusterInboundPSTNCfg = jsonCoreSettings.optJSONObject("clusterInboundPSTNCfg");
			if (clusterInboundPSTNCfg != null) {
				// optString without a default returns an empty string for a missing key, so the
				// placeholder check below still applies.
				pstn = clusterInboundPSTNCfg.optString("primaryNumber");
			}
		}
		if (pstn.isEmpty()) {
			pstn = activity.getString(R.string.account_detail_pstn_no_value);
		}
		String extension = jsonCoreSettings.optString("extension","");
		
		tvPstn.setText( pstn );
		tvExtension.setText( extension );
		// The endpoint's raw status is mapped to a RegisterStatus that carries both an icon id and
		// a title string id.
		RegisterNotifier.RegisterStatus status = RegisterNotifier.RegisterStatus.convEndpointStatusToRegisterStatus(app.getEndpointHandler().getRegisterStatus());
		tvStatus.setCompoundDrawablesWithIntrinsicBounds(status.iconId, 0, 0, 0);
		tvStatus.setText( status.titleId );
		// The tunnel line is shown only while tunnel mode is enabled. Otherwise GONE removes it
		// from the layout.
		tvTunnelEnabled.setVisibility( (app.getEndpointHandler().isTunnelModeEnabled())?View.VISIBLE:View.GONE);
		
		// This is final because the link's click listener captures it. An empty value hides the
		// link entirely.
		final String clusterInboundPSTNNumberListURL = jsonCoreSettings.optString("clusterInboundPSTNNumberListURL","");
		if( clusterInboundPSTNNumberListURL.isEmpty() ) {
			tvLink.setVisibility( View.GONE );
		}
		else {
			tvLink.setClickable(true);
			tvLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clusterInboundPSTNNumberListURL));
					activity.startActivity(intent);
				}
			});
		}
		return dialog;
	}
	
	/**
	 * Create the "Validation required" dialog.
	 * 
	 * @param activity
	 *            Hosting activity
	 * @param link
	 *            link opened by the positive button
	 * @return an instance of the new dialog object
	 */
	public static Dialog createValidateAccountDialog(final Activity activity, final String link) {
		
		// The negative button has a null listener, so it only dismisses. The dialog is returned
		// unshown.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.dialog_validate_account_title));
		builder.setMessage(activity.getString(R.string.dialog_validate_account_message));
		builder.setPositiveButton(activity.getString(R.string.dialog_validate_account_go),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The link is parsed as given and handed to whatever activity handles
						// ACTION_VIEW for it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						activity.startActivity(intent);
					}
				});
		builder.setNegativeButton(activity.getString(R.string.dialog_validate_account_dismiss), null);
		return builder.create();
	}
}
