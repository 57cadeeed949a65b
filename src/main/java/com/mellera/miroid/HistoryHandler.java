/*
 * Keeps a local history list in step with a backend reached through the application's command
 * channel. A background thread starts when an initCompleted application notification arrives. It
 * sends syncHistory and blocks until onResponse reports the outcome. After a successful sync, or
 * once a pending search is older than 100 ms, it sends getHistory with the current search text.
 * getHistory responses refill the adapter, and history change events request the list again with
 * the last search string. The search string and request time are shared between callers and the
 * thread under syncObj_.
 */
package com.mellera.miroid;

import android.os.SystemClock;
import android.util.Log;

import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.HistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryHandler implements Runnable, CoreEventReceiver, CoreResponseReceiver {
    private final String TAG = "Miroid.HistoryHandler";
    private MiroidApplication app_;
    private HistoryAdapter historyAdapter_;
    private HistoryActivity historyActivity_;
    private Thread thread_;
    private boolean threadMustStop_;
    private Object syncObj_;
    private boolean syncing_;
    private boolean searchInprogress_;
    /**
     * Written on the response path and read by the worker loop; while false, every pass of the
     * loop runs a new sync, which is how invalidateSync forces a resync.
     */
    private volatile boolean syncCompletedCorrectly_;
    private volatile boolean syncCompleted_;
    private String searchString_;
    /**
     * Zero means no search is pending; otherwise it holds the wall-clock time of the latest search
     * request.
     */
    private long lastSearchRequestMillis_;

    public HistoryHandler(MiroidApplication app) {
        historyAdapter_ = new HistoryAdapter();
        syncObj_ = new Object();
        syncing_ = false;
        searchInprogress_ = false;
        syncCompletedCorrectly_ = false;
        syncCompleted_ = false;

        app_ = app;
        threadMustStop_ = false;
        // Created but not started here; onEvent starts it once initialization completes.
        thread_ = new Thread(this);
    }

    public synchronized void setActivity(HistoryActivity ac) {
        historyAdapter_.setContext(ac);
        historyActivity_ = ac;
    }

    public HistoryAdapter getAdapter() {
        return historyAdapter_;
    }
    public boolean isSyncing() { return syncing_; }
    public void invalidateSync() { syncCompletedCorrectly_ = false; }

    /**
     * syncCompleted_ is cleared before the command is sent so that waitSyncCompleted blocks until
     * the matching response calls notifySyncCompleted on this same monitor.
     */
    public synchronized void startSyncHistory() {
        JSONObject json, jsonParams;

        try {
            syncCompleted_ = false;
            syncing_ = true;
            json = new JSONObject();
            json.put("command", "syncHistory");
            jsonParams = new JSONObject();
            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    /**
     * Sends params with orderBy DESC on end_date, so the newest entries come first; the search
     * object is added only for a non-null, non-empty string.
     */
    public void getHistory(String search) {
        JSONObject json, jsonParams;

        try {
            json = new JSONObject();
            json.put("command", "getHistory");
            jsonParams = new JSONObject();
            if (search != null && search.length() > 0) {
                JSONObject searchObj = new JSONObject();
                searchObj.put("text", search);
                jsonParams.put("search", searchObj);
            }
            JSONObject orderBy = new JSONObject();
            orderBy.put("order", "DESC");
            JSONArray orderFields = new JSONArray();
            orderFields.put("end_date");
            orderBy.put("fields", orderFields);
            jsonParams.put("orderBy", orderBy);
            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }

    public void deleteHistoryEntry(String id) {
        JSONObject json, jsonParams;

        try {
            json = new JSONObject();
            json.put("command", "deleteHistoryEntry");
            jsonParams = new JSONObject();
            jsonParams.put("id", id);
            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }
    public void deleteHistory() {
        JSONObject json, jsonParams;

        try {
            json = new JSONObject();
            json.put("command", "deleteHistory");
            jsonParams = new JSONObject();
            json.put("params", jsonParams);

            app_.processCommand(json);
        } catch (JSONException ex) {
            Log.d(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
    }


    /**
     * The loop guards against spurious wakeups; an interrupt ends the wait silently, even if no
     * sync has completed.
     */
    public synchronized void waitSyncCompleted() {
        try {
            while (!syncCompleted_) {
                wait();
            }
        } catch(InterruptedException ex) {}
    }
    /**
     * A single notify is enough because the worker thread is the only caller that waits on this
     * monitor.
     */
    public synchronized void notifySyncCompleted() {
        syncCompleted_ = true;
        notify();
    }


    @Override
    public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
        boolean result;
        JSONArray history;

        try {
            // The result is stored before notifySyncCompleted so the worker reads the outcome as
            // soon as it wakes; a missing returnValue counts as failure.
            if (command.equals("syncHistory")) {
                syncing_ = false;
                result = jsonResult.optBoolean("returnValue", false);
                syncCompletedCorrectly_ = result;
                notifySyncCompleted();
            }
            if (command.equals("getHistory")) {
                // A response without a history array throws and is logged, leaving the adapter
                // unchanged.
                history = jsonResult.getJSONArray("history");
                loadHistory(history);
            }
        } catch (JSONException ex) {
            Log.d(TAG, "Error occurred JSON response, command=\"" + command + "\", result=" + jsonResult.toString() + ", error: " + ex.getMessage());
        }
        return true;
    }

    @Override
    public boolean onEvent(String event, JSONObject jsonDetail, String rawEvent) {
        try {
            if (event.equals("historyEntryNotification")) {
                getHistory(searchString_);
            }
            else if (event.equals("deletedHistoryNotification")) {
                getHistory(searchString_);
            }

            // A missing notification key throws JSONException, which is caught and logged.
            if (event.equals("applicationNotification") && jsonDetail.getString("notification").equals("initCompleted")) {
                thread_.start();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
        }
        return true;
    }

    /**
     * With an activity attached, the adapter is cleared, refilled and notified on the UI thread.
     * Without one, it is filled directly and no change notification is sent. A malformed entry
     * stops the fill, keeping the entries added before it.
     */
    public synchronized void loadHistory(final JSONArray history) {
        if (historyActivity_ != null) {
            historyActivity_.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject entry;

                    historyAdapter_.clear();
                    try {
                        for (int i = 0; i < history.length(); i++) {
                            entry = history.getJSONObject(i);
                            historyAdapter_.addEntry(entry);
                        }
                    }
                    catch(JSONException ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    historyAdapter_.notifyDataSetChanged();
                }
            });
        }
        else {
            JSONObject entry;

            historyAdapter_.clear();
            try {
                for (int i = 0; i < history.length(); i++) {
                    entry = history.getJSONObject(i);
                    historyAdapter_.addEntry(entry);
                }
            }
            catch(JSONException ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void run() {
        boolean needUpdate;

        needUpdate = false;
        // Each pass either runs a blocking sync or checks for a pending list refresh, then sleeps
        // one second.
        while(!threadMustStop_) {
            if (!syncCompletedCorrectly_) {
                startSyncHistory();
                waitSyncCompleted();
                if (syncCompletedCorrectly_) {
                    needUpdate = true;
                }
            }
            else {
                synchronized(syncObj_) {
                    // Example: a search made at t=5000 qualifies at any check where the current
                    // time is after 5100. Because the loop sleeps 1000 ms, the real delay is up to
                    // about a second. Resetting the time to 0 makes the request run only once.
                    if (needUpdate || (lastSearchRequestMillis_ != 0 && lastSearchRequestMillis_ < System.currentTimeMillis() - 100)) {
                        getHistory(searchString_);
                        lastSearchRequestMillis_ = 0;
                        needUpdate = false;
                    }
                }
            }
            SystemClock.sleep(1000);
        }
    }

    /**
     * Only records the request; the worker thread sends getHistory on a later pass.
     * searchInprogress_ becomes true only for non-empty text.
     */
    public void searchHistoryEntry(String searchString) {
        synchronized(syncObj_) {
            searchString_ = searchString;
            lastSearchRequestMillis_ = System.currentTimeMillis();
            searchInprogress_ = (searchString != null) && (searchString.length() > 0);
        }
    }
    public boolean isSearchInprogress() { return searchInprogress_; }
    public String getLastSearchString() { return searchString_; }
}
