/*
 * Shows one meeting contact and lets the user edit and save it. onStart reads the launching
 * activity's intent. A JSON "data" extra fills both the editable and the read-only views through
 * load, and the intent action picks which of the two sets configureFieldsVisibility shows. onDone
 * checks the name and PIN, merges the edited fields into the kept meeting JSON with updateContact,
 * and hands the result with id_ to the application's contacts handler. The asynchronous reply
 * closes the activity on success or shows a toast chosen from the returned code. jsonMeeting_ and
 * id_ are the state that links loading to saving.
 */
package com.mellera.miroid.ui.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.android.utils.RegexpValidator;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.miroid.ui.ToastNotification;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingDetails extends Fragment {

    private static final String TAG = "Miroid.MeetingDetails";

    /**
     * Set in onCreate; onDone reaches the contacts handler through it.
     */
    private MiroidApplication app_;

    private EditText edittext_name_;
    private TextView textview_name_;
    private EditText edittext_pin_;
    private TextView textview_pin_;
    private EditText edittext_description_;
    private TextView textview_description_;

    private TextView textview_header_name_;
    private TextView textview_header_group_;
    private TextView textview_header_pin_;
    private TextView textview_header_extension_;
    private TextView textview_header_pstn_;
    private TextView textview_header_dialstring_;
    private TextView textview_header_description_;

    private TextView textview_group_;
    private TextView textview_extension_;
    private TextView textview_pstn_;
    private TextView textview_dialstring_;

    /**
     * Starts empty, so a new meeting with no "data" extra still gets a valid copy in
     * updateContact. After load it holds the whole received object, so keys this fragment does not
     * edit are carried into the save.
     */
    private JSONObject jsonMeeting_ = new JSONObject();
    /**
     * Null until load runs. Load then sets it to the "id" value, or to an empty string when that
     * key is absent; in both cases onStart stops reloading the fields. It is passed unchanged to
     * saveMeeting, so it stays null when nothing was loaded, as for a new meeting.
     */
    private String id_;

    /**
     * Built in onCreateView and shown by onDone while the save request is pending. It is not
     * cancelable, so only the reply handler's dismiss removes it.
     */
    private ProgressDialog progressDialog_;

    // Overridden Android methods
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.app_ = MiroidApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.meeting_details, container, false);

        // Editable fields
        this.edittext_name_ = (EditText) v.findViewById(R.id.edittext_meeting_name);
        this.edittext_pin_ = (EditText) v.findViewById(R.id.edittext_meeting_pin);
        this.edittext_description_ = (EditText) v.findViewById(R.id.edittext_meeting_description);

        // Field headers
        this.textview_header_name_ = (TextView) v.findViewById(R.id.textview_header_meeting_name);
        this.textview_header_group_ = (TextView) v.findViewById(R.id.textview_header_meeting_group);
        this.textview_header_pin_ = (TextView) v.findViewById(R.id.textview_header_meeting_pin);
        this.textview_header_extension_ = (TextView) v.findViewById(R.id.textview_header_meeting_extension);
        this.textview_header_pstn_ = (TextView) v.findViewById(R.id.textview_header_meeting_pstn);
        this.textview_header_dialstring_ = (TextView) v.findViewById(R.id.textview_header_meeting_dialstring);
        this.textview_header_description_ = (TextView) v.findViewById(R.id.textview_header_meeting_description);

        // Readonly fields
        this.textview_name_ = (TextView) v.findViewById(R.id.textview_meeting_name);
        this.textview_group_ = (TextView) v.findViewById(R.id.textview_meeting_group);
        this.textview_pin_ = (TextView) v.findViewById(R.id.textview_meeting_pin);
        this.textview_extension_ = (TextView) v.findViewById(R.id.textview_meeting_extension);
        this.textview_pstn_ = (TextView) v.findViewById(R.id.textview_meeting_pstn);
        this.textview_dialstring_ = (TextView) v.findViewById(R.id.textview_meeting_dialstring);
        this.textview_description_ = (TextView) v.findViewById(R.id.textview_meeting_description);

        // ProgressDialog
        this.progressDialog_ = new ProgressDialog(getActivity());
        this.progressDialog_.setTitle("");
        this.progressDialog_.setMessage(getString(R.string.operation_inprogress));
        this.progressDialog_.setIndeterminate(true);
        this.progressDialog_.setCancelable(false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setLogo(R.drawable.tab_conferences_black);

        Intent intent = getActivity().getIntent();

        if (intent != null) {
            // The fields are filled from this extra on the first start only, so a later start
            // keeps what the user has typed since.
            String json = intent.getStringExtra("data");
            // An empty extra is treated like a missing one. If parsing fails, the error is only
            // logged and id_ stays null, so the next onStart tries the same extra again.
            if ((json != null) && (json.length() > 0) && (id_ == null)) {
                try {
                    load(new JSONObject(json));
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }

            // Only ACTION_EDIT gives editable fields; any other action shows the read-only text
            // views instead.
            boolean isEditable = intent.getAction().equals(Intent.ACTION_EDIT);

            // Only a missing extra counts as adding a new meeting, which hides the group,
            // extension, PSTN and dial string rows. An empty but present extra still shows them,
            // with blank values.
            configureFieldsVisibility(isEditable, (json == null));
        }
    }

    // Meeting details action bar options
    public boolean onDone() {

        // Both checks run without stopping at the first one, so errors on the name and the PIN can
        // appear at the same time.
        boolean invalid = false;

        if (edittext_name_.getText().length() == 0) {
            edittext_name_.setError(getString(R.string.gui_meeting_err_name_empty));
            invalid = true;
        }

        // The PIN is optional: only a non-empty value has to pass RegexpValidator.isValidPIN.
        if (edittext_pin_.getText().length() > 0 && !RegexpValidator.isValidPIN(edittext_pin_.getText().toString())) {
            edittext_pin_.setError(getString(R.string.gui_meeting_err_invalid_pin));
            invalid = true;
        }

        if (!invalid) {
            // Replaces the kept meeting with a copy that holds the edited name, PIN and
            // description. A second attempt after a failed save therefore starts from these
            // values.
            this.jsonMeeting_ = this.updateContact();

            this.progressDialog_.show();

            // Replies for other commands are passed over by returning false. A "saveMeeting" reply
            // is consumed by returning true.
            CoreResponseReceiver handler = new CoreResponseReceiver() {

                @Override
                public boolean onResponse(String command, int requestId, final JSONObject jsonResult, String result) {
                    if (command.equals("saveMeeting")) {
                        progressDialog_.dismiss();
                        // The activity finish and the toasts are posted to the UI thread, because
                        // this callback is not bound to it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A missing or false "returnValue" counts as a failure.
                                if (jsonResult.optBoolean("returnValue")) {
                                    getActivity().finish();
                                    ToastNotification.show(getActivity(), R.string.msg_meeting_save_success, Toast.LENGTH_LONG);
                                }
                                else {
                                    int resIdString;
                                    // A missing "returnCode" defaults to -1000. That value, like
                                    // -1, -2, -500, -503 and any code not listed, gives the
                                    // generic failure message. Only -3 to -7 have their own
                                    // messages; for example, -6 reports that the entry limit is
                                    // reached.
                                    switch (jsonResult.optInt("returnCode", -1000)) {
                                        case -1000:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                        case -503:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                        case -500:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                        case -7:
                                            resIdString = R.string.msg_meeting_save_ENTRY_DUPLICATE_DETECTED;
                                            break;
                                        case -6:
                                            resIdString = R.string.msg_meeting_save_ENTRY_LIMIT_REACHED;
                                            break;
                                        case -5:
                                            resIdString = R.string.msg_meeting_save_ENTRY_EDITING_NOT_AUTHORIZED;
                                            break;
                                        case -4:
                                            resIdString = R.string.msg_meeting_save_ENTRY_EDITING_NOT_ENABLED;
                                            break;
                                        case -3:
                                            resIdString = R.string.msg_meeting_save_INVALID_ENTRY_STATUS;
                                            break;
                                        case -2:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                        case -1:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                        default:
                                            resIdString = R.string.msg_meeting_save_GENERIC_FAILURE;
                                            break;
                                    }
                                    ToastNotification.show(getActivity(), resIdString, Toast.LENGTH_LONG);
                                }
                            }
                        });
                        return true;
                    }
                    return false;
                }
            };

            this.app_.getContactsHandler().saveMeeting(id_, jsonMeeting_, handler);
        }

        // Returns false whether or not a save was started.
        return false;
    }

    public void onCancel() {
    }

    // Internal methods
    private static String composeTitle(JSONObject json) {
        // Builds the action bar title from the dial string, or from the name when "sip_id" is
        // absent. For example, name "Team", extension "7" and PSTN number "100" give "Team
        // (100.7)", and an extension alone gives "Team (7)".
        String title = "";
        String titleSuffix = "";

        try {
            if (json.has("sip_id")) {
                title = json.getString("sip_id");
            } else {
                title = json.getString("name");
            }

            if (json.has("extension") && json.has("groupPstnInboundNumber")) {
                titleSuffix = String.format(Locale.ENGLISH, " (%s.%s)", json.getString("groupPstnInboundNumber"), json.getString("extension"));
            } else if (json.has("extension")) {
                titleSuffix = String.format(Locale.ENGLISH, " (%s)", json.getString("extension"));
            }

        } catch (JSONException e) {
            // On a JSON error, the parts built so far are returned. An object with neither
            // "sip_id" nor "name" throws before the suffix is computed, so the title is empty.
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return title + titleSuffix;
    }

    private void load(JSONObject json) {

        this.edittext_name_.setText(json.optString("name"));
        this.edittext_pin_.setText(json.optString("pin"));
        this.edittext_description_.setText(json.optString("description"));

        getActivity().getActionBar().setTitle(composeTitle(json));

        this.textview_name_.setText(json.optString("name"));
        // The PIN itself is never shown in read-only mode. A non-empty PIN is replaced by a
        // placeholder string, and an empty PIN shows nothing.
        this.textview_pin_.setText(json.optString("pin").isEmpty() ? "" : getString(R.string.gui_meeting_hide_pin));
        this.textview_extension_.setText(json.optString("extension"));
        this.textview_description_.setText(json.optString("description"));
        this.textview_group_.setText(json.optString("group"));
        this.textview_pstn_.setText(json.optString("groupPstnInboundNumber"));
        this.textview_dialstring_.setText(json.optString("sip_id"));

        // Kept as the base that updateContact copies, so unedited keys such as "extension" survive
        // the save.
        this.jsonMeeting_ = json;
        this.id_ = json.optString("id");
    }

    private JSONObject updateContact() {
        JSONObject json = null;

        try {
            // Copies through toString and reparsing, so the put calls below do not change
            // jsonMeeting_ before onDone assigns the result.
            json = new JSONObject(this.jsonMeeting_.toString());

            json.put("name", edittext_name_.getText().toString());
            json.put("pin",  edittext_pin_.getText().toString());
            json.put("description", edittext_description_.getText().toString());
            // Overwrites any "contactType" in the loaded object, so the saved object is always
            // typed as a meeting.
            json.put("contactType", "MEETING");

        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
            // Any JSON error makes the method return null instead of a partly filled copy.
            json = null;
        }
        return json;
    }

    private void configureFieldsVisibility(boolean isEditable, boolean isAddMeeting) {
        // Editable mode shows the EditTexts for name, PIN and description and hides their text
        // views; read-only mode does the reverse. The three matching headers stay visible in both
        // modes.
        int stateReadOnly = isEditable?View.GONE:View.VISIBLE;
        // Group, extension, PSTN and dial string rows, headers included, are shown only for an
        // existing meeting, whichever mode is active.
        int notAddMeeting = isAddMeeting? View.GONE:View.VISIBLE;

        this.textview_header_name_.setVisibility(View.VISIBLE);
        this.edittext_name_.setVisibility(isEditable?View.VISIBLE:View.GONE);
        this.textview_name_.setVisibility(stateReadOnly);

        this.textview_header_group_.setVisibility(notAddMeeting);
        this.textview_group_.setVisibility(notAddMeeting);

        this.textview_header_pin_.setVisibility(View.VISIBLE);
        this.edittext_pin_.setVisibility(isEditable?View.VISIBLE:View.GONE);
        this.textview_pin_.setVisibility(stateReadOnly);

        this.textview_header_extension_.setVisibility(notAddMeeting);
        this.textview_extension_.setVisibility(notAddMeeting);
        this.textview_header_pstn_.setVisibility(notAddMeeting);
        this.textview_pstn_.setVisibility(notAddMeeting);
        this.textview_header_dialstring_.setVisibility(notAddMeeting);
        this.textview_dialstring_.setVisibility(notAddMeeting);

        this.textview_header_description_.setVisibility(View.VISIBLE);
        this.edittext_description_.setVisibility(isEditable?View.VISIBLE:View.GONE);
        this.textview_description_.setVisibility(stateReadOnly);
    }
}
