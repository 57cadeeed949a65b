/*
 * Robolectric tests of the call-history screen, driven by the scripted engine and far end. Before
 * each test, logIn boots the app, signs in and waits until the history and contact lists exist and
 * contacts are loaded. The missedCall helper has the far end ring and hang up, then blocks until
 * the history adapter has grown by one entry, so later reads of rows see it. The tests check row
 * order, labels and colours, what taps and long-press menu items do, and the confirmation before
 * clearing. Engine records the commands the app sends, and the assertions read those records.
 */
package com.mellera.miroid;

import static com.mellera.miroid.ContactsTest.clipboard;
import static com.mellera.miroid.ContactsTest.field;
import static com.mellera.miroid.ContactsTest.menu;
import static com.mellera.miroid.ContactsTest.tap;
import static com.mellera.miroid.ContactsTest.texts;
import static com.mellera.miroid.ContactsTest.views;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.miroid.ui.DetailsActivity;
import com.mellera.miroid.ui.HistoryAdapter;

import host.Start;
import miroidnative.Engine;
import miroidnative.FarEnd;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set again by logIn before every test, so no test sees the previous test's application.
     */
    private MiroidApplication app;

    @Before
    public void logIn() {
        app = Start.boot();
        Start.login("alice", "alice123");
        // Login finishes asynchronously, so the test waits for it; requiring a non-empty contact
        // adapter lets tests find contact rows by title straight away.
        Start.until(() -> app.getHistoryActivity() != null && app.getContactListActivity() != null
                && app.getContactListActivity().getListView().getAdapter().getCount() > 0, "the lists");
    }

    private ListView list() {
        return app.getHistoryActivity().getListView();
    }

    /**
     * Title text of each history row, in adapter order, so index 0 is the newest entry.
     */
    private List<String> rows() {
        return texts(list(), R.id.textview_row_history_title);
    }

    /** A call from that party which nobody answers. */
    private void missedCall(String from) {
        // The count is taken before the call so the wait is relative: with 2 entries already
        // listed, it waits for 3.
        int n = list().getAdapter().getCount();
        FarEnd.call(from);
        // Hanging up without an answer is what makes the entry a missed call.
        FarEnd.hangUp();
        Start.until(() -> list().getAdapter().getCount() == n + 1, "the missed call in the history");
    }

    @Test
    public void endedCallsAreListedNewestFirstByCallType() throws Exception {
        ListView contacts = app.getContactListActivity().getListView();
        // Finds the contact row by its title and taps it, which places an outgoing call to that
        // contact.
        tap(contacts, texts(contacts, R.id.textview_row_contact_title).indexOf("Bob Baker"));
        // The call must be connected before hangUp so it is recorded as an outgoing call.
        Start.until(() -> FarEnd.line().optString("state").equals("CONNECTED"), "the call");
        FarEnd.hangUp();
        // Waiting for the first entry before the missed call fixes the order of the two entries.
        Start.until(() -> rows().size() == 1, "the call in the history");
        missedCall("zack@127.0.0.1");

        // The outgoing call ended first, so the first recorded entry notification belongs to it.
        JSONObject entry = Engine.events("historyEntryNotification").get(0).optJSONObject("entry");
        assertEquals("bob@127.0.0.1", entry.optString("remote_party"));
        assertEquals("outgoing", entry.optString("call_type"));
        // History is requested newest first, which is why the later missed call is row 0 and the
        // outgoing call is row 1.
        assertEquals("DESC", Engine.lastParams("getHistory").optJSONObject("orderBy").optString("order"));
        assertEquals(Arrays.asList("zack", "Bob Baker"), rows());
        assertEquals(Arrays.asList("Missed", "Outgoing"), texts(list(), R.id.textview_row_history_detail));
        // Colours are listed in row order: the missed call at 0, the outgoing call at 1.
        int[] colours = {R.color.history_row_call_type_missed, R.color.history_row_call_type_outgoing};
        for (int i = 0; i < 2; i++) {
            TextView detail = views(list()).get(i).findViewById(R.id.textview_row_history_detail);
            assertEquals(app.getResources().getColor(colours[i]), detail.getCurrentTextColor());
        }
        // end_date is UTC in the form the adapter parses: the row shows its time (and its date if not today)
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmssSSSZ", Locale.US);
        // Appending a zero offset makes the pattern's zone field read end_date as UTC; the app's
        // time formatter then renders it in local time, as the row does.
        String time = com.mellera.android.utils.DateFormatter.formatterTime_.format(utc.parse(entry.optString("end_date") + "-0000"));
        // endsWith allows for a date shown before the time when the call was not today.
        assertTrue(texts(list(), R.id.textview_row_history_time).get(1).endsWith(time));
    }

    @Test
    public void guestEntryWithoutARemotePartyIsListed() throws Exception {
        ((HistoryAdapter) list().getAdapter()).addEntry(new JSONObject().put("is_guest", true)
                .put("remote_display_string", "Ann").put("call_type", "missed").put("end_date", "20260101120000000"));
        // An entry added straight to the adapter, with no remote_party, still gets a title built
        // from the display string plus a guest suffix.
        assertEquals(Arrays.asList("Ann (Guest)"), rows());
    }

    @Test
    public void tapCallsBackButNotAGuest() {
        // The caller address has the guest form, so the entry counts as a guest call.
        missedCall("__guest__1700000000Ann@127.0.0.1");
        tap(list(), 0);
        // Tapping a guest entry must not dial back.
        assertTrue(Engine.commands("makeCall").isEmpty());
        Start.longPress(list(), 0);
        // For a guest entry, the long-press menu offers deletion only.
        assertEquals(Arrays.asList("Delete entry"), menu());

        missedCall("zack@127.0.0.1");
        // The newer missed call now sits above the guest entry.
        assertEquals("zack", rows().get(0));
        tap(list(), 0);
        // Tapping a regular entry dials the remote party's address as stored.
        assertEquals("zack@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void longPressCallsCopiesAddsToContactsAndDeletes() {
        missedCall("dave@127.0.0.1");
        missedCall("zack@127.0.0.1");
        // Row 0 is the later of the two missed calls.
        Start.longPress(list(), 0);
        // A regular entry gets all four actions, in this order.
        assertEquals(Arrays.asList("Call back", "Copy number", "Add to contacts", "Delete entry"), menu());
        Start.choose("Copy number");
        assertEquals("zack@127.0.0.1", clipboard());
        Start.longPress(list(), 0);
        Start.choose("Add to contacts");
        // Add to contacts opens the details screen with both the name and the address fields set
        // to the remote address.
        assertTrue(Start.front() instanceof DetailsActivity);
        assertEquals("zack@127.0.0.1", field(R.id.edittext_editcontact_name));
        assertEquals("zack@127.0.0.1", field(R.id.edittext_editcontact_sipuri));
        // Cancelling leaves the contact unsaved and returns to the history.
        Start.click(Start.front().findViewById(R.id.actionbar_cancel));

        // Row 1 is the earlier missed call, so calling back dials that party.
        Start.longPress(list(), 1);
        Start.choose("Call back");
        assertEquals("dave@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
        FarEnd.hangUp();
        // The ended call-back adds a third entry at the top.
        Start.until(() -> rows().size() == 3, "the call in the history");
        // After the call-back, row 1 is the other caller's missed call, and its id is what the
        // delete command must carry.
        String id = ((JSONObject) list().getAdapter().getItem(1)).optString("id");
        Start.longPress(list(), 1);
        Start.choose("Delete entry");
        assertEquals(id, Engine.lastParams("deleteHistoryEntry").optString("id"));
        // With that row gone, the remaining two entries both belong to the earlier caller, whose
        // title comes from the contact list.
        Start.until(() -> rows().equals(Arrays.asList("Dave Dunn", "Dave Dunn")), "the entry to go");
    }

    @Test
    public void clearHistoryAsksFirst() {
        missedCall("zack@127.0.0.1");
        // Clearing the history opens a confirmation dialog instead of deleting at once.
        Start.menu(R.id.menu_history_clear);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending work so that any deletion the negative button triggered would already be
        // recorded.
        Start.settle();
        assertTrue(Engine.commands("deleteHistory").isEmpty());

        Start.menu(R.id.menu_history_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> rows().isEmpty(), "an empty history");
        // Exactly one deleteHistory command is sent per confirmed clear.
        assertEquals(1, Engine.commands("deleteHistory").size());
    }
}
