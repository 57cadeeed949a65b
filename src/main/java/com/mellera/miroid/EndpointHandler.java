/*
 * Tracks the registration state of one endpoint type from endpointNotification events and mirrors
 * each state change to a RegisterNotifier. Events naming a different endpoint return false; every
 * other event returns true. It also records whether the endpoint is initialized and whether
 * registration came with tunnel mode. That flag is cleared on unregistration, no-GK, final
 * failure, INIT and UNINIT. A getCoreSettings reply that carries coreSettings refreshes the
 * notifier.
 */
package com.mellera.miroid;

import android.util.Log;

import com.mellera.miroid.ui.RegisterNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointHandler implements CoreEventReceiver, CoreResponseReceiver {
    private static final String TAG = "Miroid.EndpointHandler";

    public enum EndpointStatus {
        NOT_REGISTERED, REGISTERING, REGISTERED, FINAL_REGISTRATION_FAILURE, UNREGISTERING, OK_NO_GK,
    }

    /**
     * Only notifications whose "endpoint" field equals this string are handled.
     */
    private String endpointType_;
    private MiroidApplication app_;
    private RegisterNotifier notifier_;
    private EndpointStatus status_;
    /**
     * Set only when entering REGISTERED from another state; repeated REGISTERED events keep the
     * earlier value.
     */
    private boolean tunnelModeEnabled_ = false;
    private boolean init_ = false;
 
    public EndpointHandler(MiroidApplication app, String endpointType) {
        this.app_ = app;
        this.endpointType_ = endpointType;
        this.notifier_ = new RegisterNotifier(app);
        this.status_ = EndpointStatus.NOT_REGISTERED;
    }

    public boolean isInitialized() {
        return this.init_;
    }

    public void stop() {
        this.notifier_.clear();
    }

    public EndpointStatus getRegisterStatus() {
        return status_;
    }

    public boolean isTunnelModeEnabled() {
        return tunnelModeEnabled_;
    }

    @Override
    public boolean onEvent(String event, JSONObject jsonDetails, String rawEvent) {
        try {
            if (event.equals("endpointNotification")) {
                // A missing "endpoint" or "type" field throws JSONException, which is logged, and
                // the event is still reported as handled.
                String strEndpoint = jsonDetails.getString("endpoint");
                if (! strEndpoint.equals(this.endpointType_))
                    return false;
                String strType = jsonDetails.getString("type");
                // A subtype of MCS_ADMIN or MCS_SEIZED also asks the application to quit with the
                // matching message; any other subtype, or none, only unregisters.
                if (strType.equals("STATUS_UNREGISTERED")) {
                    notifier_.notify(RegisterNotifier.RegisterStatus.NOT_REGISTERED);
                    status_ = EndpointStatus.NOT_REGISTERED;
                    tunnelModeEnabled_ = false;

                    String strSubType = jsonDetails.optString("subtype", null);
                    if (strSubType != null) {
                        if (strSubType.equals("MCS_ADMIN")) {
                            app_.quitAsap(app_.getString(R.string.msg_quitAsap_mcs_admin));
                        } else if (strSubType.equals("MCS_SEIZED")) {
                            app_.quitAsap(app_.getString(R.string.msg_quitAsap_mcs_seized));
                        }
                    }
                } 
                
                else if (strType.equals("STATUS_REGISTERING")) {
                    notifier_.notify(RegisterNotifier.RegisterStatus.REGISTERING);
                    status_ = EndpointStatus.REGISTERING;
                }
                
                else if (strType.equals("STATUS_REGISTERED")) {
                    // Notifying and reading the subtype only when entering REGISTERED keeps a
                    // re-sent STATUS_REGISTERED from notifying again.
                    if (status_ != EndpointStatus.REGISTERED) {
                        notifier_.notify(RegisterNotifier.RegisterStatus.REGISTERED);

                        String strSubType = jsonDetails.optString("subtype", null);
                        tunnelModeEnabled_ = strSubType != null && strSubType.equals("TUNNEL_MODE_ENABLED");                        
                    }
                
                    status_ = EndpointStatus.REGISTERED;
                }
                
                else if (strType.equals("STATUS_OK_NO_GK")) {
                    notifier_.notify(RegisterNotifier.RegisterStatus.OK_NO_GK);
                    status_ = EndpointStatus.OK_NO_GK;
                    tunnelModeEnabled_ = false;
                }
                
                else if (strType.equals("STATUS_UNREGISTERING")) {
                    // The notifier shows NOT_REGISTERED while status_ records UNREGISTERING as its
                    // own state; tunnel mode is left as it was.
                    notifier_.notify(RegisterNotifier.RegisterStatus.NOT_REGISTERED);
                    status_ = EndpointStatus.UNREGISTERING;
                }
                
                else if (strType.equals("FINAL_REGISTRATION_FAILURE")) {
                    notifier_.notify(RegisterNotifier.RegisterStatus.ERROR);
                    status_ = EndpointStatus.FINAL_REGISTRATION_FAILURE;
                    tunnelModeEnabled_ = false;
                } 
                
                else if (strType.equals("INIT")) {
                    // INIT and UNINIT change only the initialized flag and tunnel mode, not
                    // status_ or the notifier.
                    this.init_ = true;
                    tunnelModeEnabled_ = false;
                } 
                
                else if (strType.equals("UNINIT")) {
                    this.init_ = false;
                    tunnelModeEnabled_ = false;
                }
            }

        } catch (JSONException ex) {
            Log.e(TAG, "Exception processing event \"" + event + "\": " + ex.getMessage());
        }
        return true;
    }

    /**
     * Returns true for every command; only a getCoreSettings reply containing coreSettings
     * triggers a refresh.
     */
    @Override
    public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
        if (command.equals("getCoreSettings")) {
            if (jsonResult.has("coreSettings"))
                this.notifier_.refresh();
        }
        return true;
    }
}
