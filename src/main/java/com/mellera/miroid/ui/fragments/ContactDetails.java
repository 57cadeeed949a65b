/*
 * Shows a single contact either as editable fields or as a read-only pane, and saves edits through
 * the application's contacts handler. In onStart the contact arrives as a JSON string in the host
 * activity's "data" extra; loadContact copies each key into both the EditText and the matching
 * TextView and keeps the object and its id in jsonContact_ and id_. onDone checks the required
 * fields, merges the edits into a copy of jsonContact_ via updateContact, and sends the result
 * with saveContact. The reply arrives in a callback that finishes the activity or shows a failure
 * toast. onCreateView must have run first, because loadContact, updateContact and hideEmptyFields
 * all use its views.
 */
package com.mellera.miroid.ui.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mellera.android.utils.Alerts;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.miroid.ui.ToastNotification;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetails extends Fragment {
	private static final String TAG = "Miroid.ContactDetails";

	/**
	 * Id of the loaded contact, or null until onStart either loads one or, when there is no data,
	 * sets it to the empty string. A non-null value keeps later onStart calls from reloading.
	 */
	private String id_;
	private EditText
		edittext_name_,
		edittext_surname_,
		edittext_h323_id_,
		edittext_sip_id_,
		edittext_cell_phone_,
		edittext_email_,
		edittext_std_phone_,
		edittext_address_,
		edittext_company_,
		edittext_role_,
		edittext_category_,
		edittext_description_,
		edittext_group_,
        edittext_pstn_,
        edittext_extension_;

	private TextView
		text_name_,
		text_surname_,
		text_h323_id_,
		text_sip_id_,
		text_cell_phone_,
		text_email_,
		text_std_phone_,
		text_address_,
		text_company_,
		text_role_,
		text_category_,
		text_description_,
		text_group_,
        text_pstn_,
        text_extension_;

	private ProgressDialog progressDialog_;
	/**
	 * Contact as last loaded; updateContact copies it, so keys without an input field reach the
	 * save request unchanged.
	 */
	private JSONObject jsonContact_;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Starts empty so the readOnly check in onStart and updateContact still work when no
		// contact is loaded or the "data" extra fails to parse.
		jsonContact_ = new JSONObject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_details, container, false);
		edittext_name_ = (EditText)v.findViewById(R.id.edittext_editcontact_name);
		edittext_surname_ = (EditText)v.findViewById(R.id.edittext_editcontact_surname);
		edittext_h323_id_ = (EditText)v.findViewById(R.id.edittext_editcontact_h323alias);
		edittext_sip_id_ = (EditText)v.findViewById(R.id.edittext_editcontact_sipuri);

		edittext_cell_phone_ = (EditText)v.findViewById(R.id.edittext_editcontact_mobile);
		edittext_email_ = (EditText)v.findViewById(R.id.edittext_editcontact_email);
		edittext_std_phone_ = (EditText)v.findViewById(R.id.edittext_editcontact_homenum);
		edittext_address_ = (EditText)v.findViewById(R.id.edittext_editcontact_address);

		edittext_company_ = (EditText)v.findViewById(R.id.edittext_editcontact_company);
		edittext_role_ = (EditText)v.findViewById(R.id.edittext_editcontact_role);
		edittext_category_ = (EditText)v.findViewById(R.id.edittext_editcontact_category);
		edittext_description_ = (EditText)v.findViewById(R.id.edittext_editcontact_description);
		edittext_group_ = (EditText)v.findViewById(R.id.edittext_editcontact_group);
        edittext_pstn_ = (EditText)v.findViewById(R.id.edittext_editcontact_pstn);
        edittext_extension_ = (EditText)v.findViewById(R.id.edittext_editcontact_extension);

		text_name_ = (TextView)v.findViewById(R.id.view_editcontact_name);
		text_surname_ =	(TextView)v.findViewById(R.id.view_editcontact_surname);
		text_h323_id_ = (TextView)v.findViewById(R.id.view_editcontact_h323alias);
		text_sip_id_ =	(TextView)v.findViewById(R.id.view_editcontact_sipuri);
        text_pstn_ = (TextView)v.findViewById(R.id.view_editcontact_pstn);
        text_extension_ = (TextView)v.findViewById(R.id.view_editcontact_extension);

		text_cell_phone_ =	(TextView)v.findViewById(R.id.view_editcontact_mobile);
		text_email_ = (TextView)v.findViewById(R.id.view_editcontact_email);
		text_std_phone_ =	(TextView)v.findViewById(R.id.view_editcontact_homenum);
		text_address_ = (TextView)v.findViewById(R.id.view_editcontact_address);

		text_company_ = (TextView)v.findViewById(R.id.view_editcontact_company);
		text_role_ = (TextView)v.findViewById(R.id.view_editcontact_role);
		text_category_ = (TextView)v.findViewById(R.id.view_editcontact_category);
		text_description_ = (TextView)v.findViewById(R.id.view_editcontact_description);
		text_group_ = (TextView)v.findViewById(R.id.view_editcontact_group);

		progressDialog_ = new ProgressDialog(getActivity());
		progressDialog_.setTitle("");
		progressDialog_.setMessage(getString(R.string.operation_inprogress));
		progressDialog_.setIndeterminate(true);
		progressDialog_.setCancelable(false);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		//
		// This Fragment is actually hosted by an Activity
		//
		hideEmptyFields();

		// change icon on left-top corner
		getActivity().getActionBar().setLogo(R.drawable.tab_contacts_black);

		// The action bar title is set on every start, even when the fields are not reloaded, and
		// hideEmptyFields has already run on the fields as they were before this load.
		String contact = getActivity().getIntent().getStringExtra("data");
		if (contact != null) {
			try {
				JSONObject json = new JSONObject(contact);
				getActivity().getActionBar().setTitle(composeTitle(json));

				// Loaded once; a later start keeps what the user has typed since.
				if (id_ == null) {
					loadContact(json);
				}
			} catch (JSONException e) {
				// A malformed extra is only logged: the fields are not filled, id_ keeps its
				// value, and jsonContact_ keeps its earlier object, which on a first start is the
				// empty one from onCreate, so the contact shows as editable.
				Log.d(TAG, "Error: " + e.getMessage());
			}
		} else {
			// A new contact will be saved
			jsonContact_ = new JSONObject();
			// This empty id is what saveContact receives for a contact that came without data.
			id_ = "";
		}

		// Only a loaded contact with "readOnly": true switches panes; a new contact or a failed
		// parse leaves the switcher on its first child.
		boolean isReadOnly = jsonContact_.optBoolean("readOnly", false);
		ViewSwitcher switcher = (ViewSwitcher)getView().findViewById(R.id.viewswitcher_editcontact);
		if (isReadOnly) {
			// Shows the second child of the switcher, the read-only pane.
			switcher.setDisplayedChild(1);
		}

        // Skipped for read-only contacts, whose edit pane is not displayed.
        if (!isReadOnly && MiroidApplication.getInstance().isClearSeaClient()) {
            // "Category", "Group", "PSTN #" and "Extension #" fields cannot be modified by local user
            edittext_category_.setEnabled(false);
            edittext_group_.setEnabled(false);
            edittext_extension_.setEnabled(false);
            edittext_pstn_.setEnabled(false);
        }
	}

	/**
	 * Always returns false. The outcome arrives later in the callback, which finishes the activity
	 * on success. Name and SIP id are the only required fields; if either is empty an alert is
	 * shown and nothing is sent.
	 */
	public boolean onDone() {
		String name = edittext_name_.getText().toString();
		if (name == null || name.length() == 0) {
			Alerts.showAlert(getString(R.string.dialog_editcontact_mssing_field_title),
					getString(R.string.dialog_editcontact_mssing_field_name_message), getActivity(), null);
			return false;
		}

		String sip_id = edittext_sip_id_.getText().toString();
		if (sip_id == null || sip_id.length() == 0) {
			Alerts.showAlert(getString(R.string.dialog_editcontact_mssing_field_title),
					getString(R.string.dialog_editcontact_mssing_field_sip_id_message), getActivity(), null);
			return false;
		}

		// Reacts only to the "saveContact" command and returns false for any other command.
		CoreResponseReceiver handler = new CoreResponseReceiver() {
			@Override
			public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String strResult) {
				boolean handled = false;
				if (command.equals("saveContact")) {
					// Posting to the UI thread keeps finish() and the toasts on the main thread,
					// whatever thread delivers the response.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// A missing "returnValue" reads as false and takes the failure branch.
							if (jsonResult.optBoolean("returnValue")) {
								getActivity().finish();
								ToastNotification.show(getActivity(),
										R.string.msg_contact_save_success,
										Toast.LENGTH_LONG);
							} else {
								// Example: {"returnValue": false, "returnCode": -6} shows the
								// entry-limit message; a missing returnCode becomes -1000 and,
								// like any unlisted code, keeps the generic failure message.
								int returnCode = jsonResult.optInt("returnCode", -1000);

								int stringIdToUseInString = R.string.msg_contact_save_failure;
								switch (returnCode) {
									case -7:
										stringIdToUseInString = R.string.msg_contact_save_ENTRY_DUPLICATE_DETECTED;
										break;
									case -6:
										stringIdToUseInString = R.string.msg_contact_save_ENTRY_LIMIT_REACHED;
										break;
									case -5:
										stringIdToUseInString = R.string.msg_contact_save_ENTRY_EDITING_NOT_AUTHORIZED;
										break;
									case -4:
										stringIdToUseInString = R.string.msg_contact_save_ENTRY_EDITING_NOT_ENABLED;
										break;
									default:
										/* Keep the generic failure message */
										break;
								}

								ToastNotification.show(getActivity(), stringIdToUseInString, Toast.LENGTH_LONG);
							}
						}
					});

					handled = true;
				}
				return handled;
			}
		};

		// updateContact builds the request from the current field values on top of jsonContact_,
		// and id_ is passed alongside it.
		MiroidApplication.getInstance().getContactsHandler().saveContact(id_, updateContact(), handler);
		return false;
	}

	public void onCancel() {
	}


	/**
	 * Missing keys read as empty strings through optString, so they clear the matching fields. The
	 * role field maps to the "position" key and the PSTN field to "groupPstnInboundNumber", both
	 * here and in updateContact. The object is kept by reference, not copied.
	 */
	public void loadContact(JSONObject jsonContact) {
		edittext_name_.setText(jsonContact.optString("name"));
		edittext_surname_.setText(jsonContact.optString("surname"));
		edittext_h323_id_.setText(jsonContact.optString("h323_id"));
		edittext_sip_id_.setText(jsonContact.optString("sip_id"));
		edittext_cell_phone_.setText(jsonContact.optString("cell_phone"));
		edittext_email_.setText(jsonContact.optString("email"));
		edittext_std_phone_.setText(jsonContact.optString("std_phone"));
		edittext_address_.setText(jsonContact.optString("address"));
		edittext_company_.setText(jsonContact.optString("company"));

		edittext_role_.setText(jsonContact.optString("position"));
		edittext_category_.setText(jsonContact.optString("category"));
		edittext_description_.setText(jsonContact.optString("description"));
		edittext_group_.setText(jsonContact.optString("group"));
        edittext_pstn_.setText(jsonContact.optString("groupPstnInboundNumber"));
        edittext_extension_.setText(jsonContact.optString("extension"));

		text_name_.setText(jsonContact.optString("name"));
		text_surname_.setText(jsonContact.optString("surname"));
		text_h323_id_.setText(jsonContact.optString("h323_id"));
		text_sip_id_.setText(jsonContact.optString("sip_id"));
		text_cell_phone_.setText(jsonContact.optString("cell_phone"));
		text_email_.setText(jsonContact.optString("email"));
		text_std_phone_.setText(jsonContact.optString("std_phone"));
		text_address_.setText(jsonContact.optString("address"));
		text_company_.setText(jsonContact.optString("company"));

		text_role_.setText(jsonContact.optString("position"));
		text_category_.setText(jsonContact.optString("category"));
		text_description_.setText(jsonContact.optString("description"));
		text_group_.setText(jsonContact.optString("group"));
        text_pstn_.setText(jsonContact.optString("groupPstnInboundNumber"));
        text_extension_.setText(jsonContact.optString("extension"));

		jsonContact_ = jsonContact;
		// After this id_ is non-null ("" when the contact has no "id"), so onStart will not reload
		// on a later start.
		id_ = jsonContact.optString("id");
	}

	/**
	 * Works on a copy made via toString(), so jsonContact_ is not changed. Keys not edited here,
	 * such as "id" and "readOnly", carry over. Returns null on JSONException.
	 */
	public JSONObject updateContact() {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonContact_.toString());
			// Every field except PSTN number and extension is written even when empty, replacing
			// whatever value the contact had.
			json.put("name", edittext_name_.getText().toString());
			json.put("surname", edittext_surname_.getText().toString());
			json.put("h323_id", edittext_h323_id_.getText().toString());

			json.put("sip_id", edittext_sip_id_.getText().toString());
			json.put("cell_phone", edittext_cell_phone_.getText().toString());
			json.put("email", edittext_email_.getText().toString());
			json.put("std_phone", edittext_std_phone_.getText().toString());
			json.put("address", edittext_address_.getText().toString());

			json.put("company", edittext_company_.getText().toString());
			json.put("position", edittext_role_.getText().toString());
			json.put("category", edittext_category_.getText().toString());
			json.put("description", edittext_description_.getText().toString());
			json.put("group", edittext_group_.getText().toString());
			// A number or extension the contact lacks and the user left empty stays absent.
			if (json.has("groupPstnInboundNumber") || edittext_pstn_.length() > 0) {
				json.put("groupPstnInboundNumber", edittext_pstn_.getText().toString());
			}
			// Example: a contact holding "extension": "12" whose field the user clears is saved
			// with "extension": ""; a contact with no "extension" key and an empty field is saved
			// without the key.
			if (json.has("extension") || edittext_extension_.length() > 0) {
				json.put("extension", edittext_extension_.getText().toString());
			}
		} catch (JSONException e) {
			Log.d("EditContactsActivity", "Error: " + e.getMessage());
			json = null;
		}
		return json;
	}

	/**
	 * Prefers "sip_id" over "name" for the main text. Example: sip_id "room1",
	 * groupPstnInboundNumber "123" and extension "45" give "room1 (123.45)"; with only the
	 * extension the title is "room1 (45)", and a PSTN number without an extension adds no suffix.
	 * With neither sip_id nor name the lookup throws, the error is logged and "" is returned.
	 */
	private static String composeTitle(JSONObject json) {
		String title = "";
        String titleSuffix = "";
		try {
			if (json.has("sip_id")) {
				title += json.getString("sip_id");
			} else {
				title += json.getString("name");
			}

			// Add PSTN number and extension info when present
			if (json.has("extension") && json.has("groupPstnInboundNumber")) {
				titleSuffix = String.format(Locale.ENGLISH, " (%s.%s)",
						json.getString("groupPstnInboundNumber"), json.getString("extension"));
			} else if (json.has("extension")) {
				titleSuffix = String.format(Locale.ENGLISH, " (%s)", json.getString("extension"));
			}
			title += titleSuffix;
		} catch (JSONException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		return title;
	}

	/**
	 * Hides each row of the edit table whose first child is a TextView without text, together with
	 * the child at the same index of the read-only LinearLayout, so both layouts must list their
	 * fields in the same order. Children of the table that are not TableRows are skipped but still
	 * advance the index. It is called from onStart before the contact is loaded, so it judges the
	 * text present at that moment.
	 */
	private void hideEmptyFields() {
		View rootView = getView();
		TableLayout table = (TableLayout)rootView.findViewById(R.id.editcontact_edit);
		LinearLayout linear = (LinearLayout)rootView.findViewById(R.id.editcontact_view);

		for (int i = 0; i < table.getChildCount(); i++ ) {
			View v = table.getChildAt(i);
			if (v instanceof TableRow) {
				TableRow row = (TableRow)v;
				View view = linear.getChildAt(i);
				v = row.getChildAt(0);
				if (v instanceof TextView) {
					TextView text = (TextView)v;
					if (text.getText().length() == 0) {
						row.setVisibility(View.GONE);
						view.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
