/*
 * Keeps a local, id-keyed cache of contacts and a list adapter in step with the core by sending
 * JSON commands through the application and reacting to its replies and events. A worker thread is
 * started when the core reports initCompleted. It runs about once a second: while the last sync
 * has not succeeded, it sends syncContacts and blocks until the syncContacts reply wakes it.
 * Otherwise it sends getContacts after a successful sync, or when a search was recorded more than
 * 100 ms earlier. The getContacts reply rebuilds the adapter and the cache, and contact
 * notifications patch the cache and query again.
 */
package com.mellera.miroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.ContactsAdapter;
import com.mellera.miroid.ui.SettingsActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsHandler implements Runnable, CoreEventReceiver, CoreResponseReceiver {
    private static final String TAG = "Miroid.ContactsHandler";

    /**
     * Created here and handed to the list UI; loadContacts clears it and refills it with STANDARD
     * contacts only.
     */
    private ContactsAdapter contactsAdapter_;
    private ContactListActivity contactListActivity_;
    private MiroidApplication app_;
    private Thread thread_;
    /**
     * Guards searchString_ and lastSearchRequestMillis_ between searchContact callers and the
     * worker thread. It is separate from the instance monitor that guards the cache and the sync
     * wait.
     */
    private Object syncObj_ = new Object();
    /**
     * Wall-clock time of the latest searchContact call; zero means no search is pending, and run
     * resets it to zero after sending getContacts.
     */
    private long lastSearchRequestMillis_;
    
    /**
     * Cached contacts keyed by their "id" field, guarded by this object's monitor; both
     * getContacts replies and contactNotification events write to it.
     */
    private HashMap<String,JSONObject> jsonContacts_;
    /**
     * Latest search text, reused by every getContacts request, including those triggered by
     * contact notifications; null or empty means no search filter.
     */
    private String searchString_;
    private boolean threadMustStop_;

    //sync 
    private boolean syncing_ = false;
    /**
     * True only while a non-empty search string is set.
     */
    private boolean searchInprogress_ = false;
    
    /** true if last sync is complete with success */
    private volatile boolean syncCompletedCorrectly_ = false;

    /** true if last sync is complete */
    private volatile boolean syncCompleted_ = false;

    /**
     * The worker thread is created here but not started; onEvent starts it on initCompleted, and a
     * Java thread can be started only once.
     */
    public ContactsHandler(MiroidApplication app) {
        this.app_ = app;
        this.contactsAdapter_ = new ContactsAdapter(app);

        this.jsonContacts_ = new HashMap<String,JSONObject>();
        this.threadMustStop_ = false;
        this.thread_ = new Thread(this);
    }

    /**
     * Passing null detaches the activity, after which loadContacts rebuilds the adapter on the
     * calling thread instead of posting to the UI thread.
     */
    public synchronized void setActivity(ContactListActivity ac){
        this.contactsAdapter_.setActivity(ac);
        this.contactListActivity_ = ac;
    }

    public ContactsAdapter getAdapter() {
        return this.contactsAdapter_;
    }

    /**
     * Returns null for an id that is not cached.
     */
    public synchronized JSONObject getContact(String contactID) {
        return this.jsonContacts_.get(contactID);
    }

    /**
     * Clearing the flag makes the worker loop send syncContacts again on its next pass; onResponse
     * calls this after a saveContact reply.
     */
    public void invalidateSync() {
        this.syncCompletedCorrectly_ = false;
    }

    /**
     * Scans every cached contact and compares "sip_id" exactly, returning null when none match. A
     * contact lacking that key throws, is logged and is skipped. sipUri must be non-null.
     */
    public synchronized JSONObject getContactBySipUri(String sipUri) {
        Iterator<JSONObject> it = this.jsonContacts_.values().iterator();
        while (it.hasNext()) {
            JSONObject contact = it.next();
            try {
                String contactSipUri = contact.getString("sip_id");
                if (contactSipUri == null)
                    continue;
                if (sipUri.equals(contactSipUri))
                    return contact;
            } catch (JSONException ex) {
                Log.d(TAG, "Error: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns null for the participant marked as self. A non-empty contactID_ takes precedence,
     * and the SIP URI is not consulted even when the ID lookup misses. Null is also returned when
     * both are empty.
     */
    public synchronized JSONObject getContactByChatParticipant(ChatParticipant p) {
        JSONObject participant = null;
        if (!p.self_){
            if (p.contactID_ != null && p.contactID_.length()>0)
                participant = getContact(p.contactID_);
            else if (p.sipUri_ != null && p.sipUri_.length()>0){
                participant = getContactBySipUri(p.sipUri_);
            }
        }
        return participant;
    }

    public boolean isSyncing() {
        return syncing_;
    }

    /**
     * Clears syncCompleted_ before sending, so that waitSyncCompleted blocks until this request's
     * reply. syncing_ stays true until the syncContacts reply arrives.
     */
    public void startSyncContacts() {
        try {
            syncCompleted_ = false;
            this.syncing_ = true;
            JSONObject json = new JSONObject();
            json.put("broadcast", true);
            json.put("command", "syncContacts");
            JSONObject jsonParams = new JSONObject();
            json.put("params", jsonParams);
            this.app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    /**
     * Sorts ascending by name then surname, with presenceStatus first when grouping. When
     * unavailable contacts are hidden, it adds a filter listing UNKNOWN and AVAILABLE. Example:
     * search "ann" with grouping on and unavailable contacts hidden gives search.text "ann",
     * fields [presenceStatus, name, surname] and two filter entries. The reply comes back through
     * onResponse to loadContacts.
     */
    public void getContacts(String search, boolean groupByStatus, boolean showUnavailableContacts) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "getContacts");
            JSONObject jsonParams = new JSONObject();

            if (search != null && search.length() > 0) {
                JSONObject searchObj = new JSONObject();
                searchObj.put("text", search);
                jsonParams.put("search", searchObj);
            }

            JSONObject orderBy = new JSONObject();
            orderBy.put("order", "ASC");
            JSONArray orderFields = new JSONArray();

            if (groupByStatus)
                orderFields.put("presenceStatus");

            orderFields.put("name");
            orderFields.put("surname");
            orderBy.put("fields", orderFields);
            jsonParams.put("orderBy", orderBy);

            if (! showUnavailableContacts) {
                JSONArray filterFields = new JSONArray();
                JSONObject field = new JSONObject();
                field.put("presenceStatus", "UNKNOWN");
                filterFields.put(field);
                field = new JSONObject();
                field.put("presenceStatus", "AVAILABLE");
                filterFields.put(field);
                jsonParams.put("filter", filterFields);
            }

            json.put("params", jsonParams);
            this.app_.processCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    /**
     * The "id" key is left out when id is null or empty; the reply is routed to responseReceiver.
     */
    public void saveContact(String id, JSONObject c, CoreResponseReceiver responseReceiver) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "saveContact");
            
            JSONObject jsonParams = new JSONObject();
			if(id != null && id.length() > 0)
				jsonParams.put("id", id);
            
            jsonParams.put("contact", c);
            json.put("params", jsonParams);
            this.app_.processCommand(json, responseReceiver);

        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    public void deleteContact(String id) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "deleteContact");
            
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("id", id);
            json.put("params", jsonParams);
            this.app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    /**
     * Same request shape as saveContact, with the object under "meeting".
     */
    public void saveMeeting(String id, JSONObject c, CoreResponseReceiver responseReceiver) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "saveMeeting");
            
            JSONObject jsonParams = new JSONObject();
			if(id != null && id.length() > 0)
				jsonParams.put("id", id);
            
            jsonParams.put("meeting", c);
            json.put("params", jsonParams);
            this.app_.processCommand(json, responseReceiver);

        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }
	
    public void deleteMeeting(String id) {
        try {
            JSONObject json = new JSONObject();
            json.put("command", "deleteMeeting");
            
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("id", id);
            json.put("params", jsonParams);
            this.app_.processCommand(json);

        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }
    
    /**
     * Only records the request; the worker thread sends getContacts on a later pass once the
     * request is older than 100 ms, so rapid calls collapse into one query. A null or empty string
     * still schedules a query, which then has no search filter.
     */
    public void searchContact(String search) {
        synchronized (syncObj_) {
            this.searchString_ = search;
            this.lastSearchRequestMillis_ = System.currentTimeMillis();
            this.searchInprogress_ = search != null && search.length() > 0;
        }
    }

    public boolean isSearchInprogress() {
        return searchInprogress_;
    }

    /**
     * Blocks the caller, the worker thread in run, on this object's monitor until
     * notifySyncCompleted sets the flag. The loop re-checks the flag after each wakeup, and an
     * interrupt ends the wait with syncCompleted_ unchanged.
     */
    public synchronized void waitSyncCompleted() {
        try {
            while (!syncCompleted_)
                this.wait();
        } catch (InterruptedException ex) {
            // nothing to do
        }
    }

    /**
     * Called from the syncContacts reply; notify wakes one thread waiting in waitSyncCompleted.
     */
    public synchronized void notifySyncCompleted() {
        syncCompleted_ = true;
        this.notify();
    }

    @Override
    public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
        try {
            // A reply without returnValue counts as a failed sync, so the worker sends
            // syncContacts again on its next pass.
            if (command.equals("syncContacts")) {
                syncing_ = false;
                boolean result = jsonResult.optBoolean("returnValue", false);
                this.syncCompletedCorrectly_ = result;
                this.notifySyncCompleted();
            }
            if (command.equals("getContacts")) {
                // A reply without a "contacts" array throws JSONException, and neither the list
                // nor the cache is changed.
                JSONArray contacts = jsonResult.getJSONArray("contacts");
                loadContacts(contacts);
            }
            if (command.equals("saveContact")) {
                this.invalidateSync();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error occurred JSON response, command=\"" + command + "\", result=" + jsonResult.toString() + ", error: " + ex.getMessage());
        }
        return true;
    }

    @Override
    public boolean onEvent(String event, JSONObject jsonDetail, String rawEvent) {
        try {
            // Missing "type" or "id" throws and is logged. "updated" and "created" replace the
            // cached entry and "deleted" removes it. Every notification then queries the list
            // again with the current search and presence settings.
            if (event.equals("contactNotification")) {
                String type = jsonDetail.getString("type");
                String id = jsonDetail.getString("id");
                synchronized (this) {
                    if (type.equals("updated") || type.equals("created")) {
                        JSONObject contact = jsonDetail.getJSONObject("contact");
                        this.jsonContacts_.put(id, contact);
                    } else if (type.equals("deleted")) {
                        this.jsonContacts_.remove(id);
                    }
                }
                getContacts(this.searchString_, this.groupByStatusContacts(), this.showUnavailableContacts());
            }
            if (event.equals("applicationNotification")) {
                String notification = jsonDetail.getString("notification");
                if (notification.equals("initCompleted")) {
                    // The worker loop starts only once the core reports that initialization is
                    // complete.
                    this.thread_.start();
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
        return true;
    }

    /**
     * With an activity attached, the adapter rebuild is posted to its UI thread, while the cache
     * update below runs at once on the caller. Contacts whose contactType is not STANDARD are kept
     * out of the adapter but still cached. A malformed entry ends the adapter rebuild at that
     * point, whereas the cache loop skips just that entry.
     */
    public synchronized void loadContacts(final JSONArray contacts) {
        if (contactListActivity_ != null) {
            contactListActivity_.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            contactsAdapter_.clear();
                            for (int i = 0; i < contacts.length(); i++) {
                                JSONObject contact = contacts.getJSONObject(i);
                                // Only standard contacts are listed
                                if (contact.has("contactType") && contact.getString("contactType").equals("STANDARD"))
                                    contactsAdapter_.addContact(contact);
                            }
                        } catch (JSONException ex) {
                            Log.d(TAG, "Error: " + ex.getMessage());
                        }
                        // Runs even after a parse error, so the list shows the contacts added
                        // before it.
                        contactsAdapter_.notifyDataSetChanged();
                    }
                });
        } else {
            try {
                contactsAdapter_.clear();
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    // Only standard contacts are listed
                    if (contact.has("contactType") && contact.getString("contactType").equals("STANDARD"))
                        contactsAdapter_.addContact(contact);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }

        // Entries are added or replaced by id; cached contacts absent from this result stay in the
        // cache.
        for (int i = 0; i < contacts.length(); i++) {
            try {
                JSONObject contact = contacts.getJSONObject(i);
                this.jsonContacts_.put(contact.getString("id"), contact);
            } catch (JSONException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * The loop ends only when threadMustStop_ is true. callGetContacts carries a successful sync
     * to the next pass, which takes the else branch and loads the list.
     */
    @Override
    public void run() {
		boolean callGetContacts = false;
        while (!threadMustStop_) {
            // contact is not sync
            if (! syncCompletedCorrectly_) {
			    startSyncContacts();
                waitSyncCompleted();

                if (syncCompletedCorrectly_) {
                    callGetContacts = true;
                }

            } else { // contacts was sync
                synchronized (syncObj_) {
                    // Example: a search recorded at t=5000 ms is sent on the first pass after
                    // t=5100. Resetting the timestamp to 0 keeps the same search from being resent
                    // every second.
                    if (callGetContacts || (lastSearchRequestMillis_ != 0 && lastSearchRequestMillis_ < System.currentTimeMillis() - 100)) {
        				getContacts(searchString_, this.groupByStatusContacts(), this.showUnavailableContacts());
                        lastSearchRequestMillis_ = 0;
                        callGetContacts = false;
                    }
                }
            }
            // Paces the loop to about one pass per second, so a failed sync is retried at that
            // rate and a pending search waits up to about a second.
            SystemClock.sleep(1000);
        }
    }

    public String getLastSearchString() {
        return this.searchString_;
    }

    /**
     * With presence disabled, unavailable contacts are always shown; otherwise the stored
     * preference decides, and it defaults to hidden.
     */
    public boolean showUnavailableContacts() {
        boolean showUnavailable;
        if (! app_.isPresenceEnabled()) {
            showUnavailable = true;
        } else {
            SharedPreferences prefs = app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
            showUnavailable = prefs.getBoolean(app_.getString(R.string.key_presence_opt_show_unavailable), false);
        }
        return showUnavailable;
    }

    /**
     * Grouping by presence applies only when presence is enabled, and then defaults to on.
     */
    public boolean groupByStatusContacts() {
        boolean groupByStatus = false;
        if (app_.isPresenceEnabled()) {
            SharedPreferences prefs = app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
            groupByStatus = prefs.getBoolean(app_.getString(R.string.key_presence_opt_group_by_status), true);
        }
        return groupByStatus;
    }

    /**
     * Uses "name surname", otherwise whichever of the two is non-empty, otherwise sip_id. Example:
     * name "Sam" with an empty surname gives "Sam", and both empty gives the sip_id value. Returns
     * null when name, surname or a needed sip_id is missing.
     */
    public static String getDisplayNameFromContact(JSONObject contact) {
        String display_name = null;
        try {
            String name = contact.getString("name");
            String surname = contact.getString("surname");
            display_name = "";
            if (name.length() > 0 && surname.length() > 0)
                display_name = name + " " + surname; 
            else if (name.length() > 0)
                display_name = name;
            else if (surname.length() > 0)
                display_name =  surname;
            if (display_name.length() <= 0)
                display_name = contact.getString("sip_id");
        } catch (JSONException e) {
            Log.d(TAG, "Error: " + e.getMessage());
            display_name = null;
        }
		return display_name;
    }

}
