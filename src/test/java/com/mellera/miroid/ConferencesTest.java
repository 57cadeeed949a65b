/*
 * Robolectric tests for the Conferences tab. The tab lists directory meetings with participant
 * counts and, during a call, live conferences with their participants. Row content is read by
 * rendering each position through the list adapter and flattening its visible TextViews into one
 * string, so tests find rows by text prefix, not by position. Tests act through taps, long-press
 * menus, the main menu, the meeting form and the dial bar. The resulting engine commands are
 * checked with Engine.lastParams and Engine.commands, and far-side changes are driven with FarEnd.
 * Tests that need other directory contents write a changed copy of the settings JSON to a temp
 * file and pass its path in a system property for the length of the login.
 */
package com.mellera.miroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.miroid.ui.ConferencesActivity;
import com.mellera.miroid.ui.ConferencesAdapter;
import com.mellera.miroid.ui.DetailsActivity;
import com.mellera.miroid.ui.MainActivity;

import host.Start;
import miroidnative.Engine;
import miroidnative.FarEnd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferencesTest {

    private MiroidApplication app;
    /**
     * Captured once by login; every row helper reads it, so login must run first.
     */
    private ConferencesActivity tab;

    /** Logs in and opens the Conferences tab. */
    private void login(String user) {
        app = Start.boot();
        // Each test user's password is the user name plus "123".
        Start.login(user, user + "123");
        app.getMainActivity().getTabHost().setCurrentTabByTag(MainActivity.TABID_CONFERENCES);
        Start.settle();
        tab = app.getConferencesActivity();
    }

    /** The row at that position as the list draws it. */
    private View view(int position) {
        // A null convertView makes the adapter build a fresh row each call, so the row reflects
        // the adapter's current data.
        return tab.getListAdapter().getView(position, null, tab.getListView());
    }

    private static String text(View v) {
        // Hidden views add nothing, so a row's text is what the user sees. For example, a visible
        // title "Board Room" and count "2/3 participants" yield "Board Room 2/3 participants "
        // before rows() trims it.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        String s = "";
        // The instanceof test in the condition ends the loop at once for a view that is neither a
        // TextView nor a group; groups are walked depth-first in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The texts of the list's rows, top down. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++)
            out.add(text(view(i)).trim());
        return out;
    }

    private int row(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(text))
                return i;
        // The failure message lists every row, so a wrong label shows what was actually drawn.
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private void tap(String text) {
        int pos = row(text);
        // Passes the rendered row and uses the position as the id too, then settles so the tap's
        // effects are in place.
        tab.getListView().performItemClick(view(pos), pos, pos);
        Start.settle();
    }

    private void longPress(String text, String item) {
        Start.longPress(tab.getListView(), row(text));
        Start.choose(item);
    }

    /** The texts of the toasts shown so far. */
    private static List<String> toasts() {
        List<String> out = new ArrayList<>();
        // Toast texts are read from each toast's view through text(), so custom toast layouts are
        // flattened the same way rows are.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            out.add(text(t.getView()).trim());
        return out;
    }

    private static void toast(String text) {
        // Waits until a toast with exactly this text has been shown. Toasts shown earlier in the
        // test also count, so each expected text should be unique within a test.
        Start.until(() -> toasts().contains(text), "the toast " + text);
    }

    /** The meeting form in front: its name and PIN fields, and Done. */
    private static TextView field(int id) {
        // Looks in the front activity, which is the meeting form while it is open.
        return Start.front().findViewById(id);
    }

    private static void done() {
        // Done lives in the action bar's custom view, not in the form's own layout.
        Start.click(Start.front().getActionBar().getCustomView().findViewById(R.id.actionbar_done));
    }

    @Test
    public void meetingsListShowsCountsInOrder() throws Exception {
        login("alice");
        List<String> rows = rows();
        // The first row is a "Meetings" header; the meetings follow with "joined/limit
        // participants".
        assertEquals("Meetings", rows.get(0));
        assertEquals("Board Room 2/3 participants", rows.get(1));
        assertEquals("Team Meeting 1/10 participants", rows.get(2));
        assertEquals("Design Review 0/5 participants", rows.get(3));
        FarEnd.joinedOnOtherDevice("8002@127.0.0.1");
        Start.settle();
        // After Board Room reaches 3/3 through another device, it must move below Team Meeting yet
        // stay above Design Review.
        assertTrue(rows().toString(), row("Team Meeting 1/10") < row("Board Room 3/3 participants"));
        assertTrue(rows().toString(), row("Board Room 3/3 participants") < row("Design Review"));
    }

    /** The stand-in engine's settings file, to change before login(user, settings). */
    private static JSONObject settings() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/engine-settings.json")), "UTF-8"));
    }

    /** Logs in with these engine settings and opens the Conferences tab. */
    private void login(String user, JSONObject settings) throws Exception {
        // Marked for deletion on exit, so the file outlives the login that reads it.
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), settings.toString().getBytes("UTF-8"));
        System.setProperty("miroidnative.settings", file.getPath());
        try {
            login(user);
        } finally {
            // Cleared in finally so later tests boot with the default settings even if this login
            // throws.
            System.clearProperty("miroidnative.settings");
        }
    }

    @Test
    public void emptyListShowsItsText() throws Exception {
        JSONObject settings = settings();
        JSONArray directory = settings.getJSONArray("directory");
        // Walks downward so each removal shifts only entries already checked.
        for (int i = directory.length() - 1; i >= 0; i--)
            if (directory.getJSONObject(i).optString("contactType").equals("MEETING"))
                directory.remove(i);
        login("alice", settings);
        // With no MEETING entries the adapter has no rows at all, not even the "Meetings" header,
        // and the empty text shows instead.
        assertEquals(0, tab.getListAdapter().getCount());
        assertTrue(Start.screenText().contains("No meetings"));
        ((TextView) app.getMainActivity().findViewById(R.id.editText_tab_search)).setText("zzz");
        Start.until(() -> Start.screenText().contains("No conferences match \"zzz\"."), "the search's empty text");
    }

    @Test
    public void meetingWithoutALimitIsListedAndItsMenuShows() throws Exception {
        JSONObject settings = settings();
        // This meeting has no participant limit, so its row reads "No participants" rather than a
        // count.
        settings.getJSONArray("directory").put(new JSONObject().put("id", "13").put("contactType", "MEETING")
                .put("name", "Open Room").put("sip_id", "8004@127.0.0.1").put("extension", "8004").put("ownerID", "200"));
        login("alice", settings);
        row("Open Room No participants");
        longPress("Open Room", "Copy address");
        assertEquals("8004@127.0.0.1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void conferenceWithoutAnIdAndParticipantWithoutAStatusAreListed() throws Exception {
        login("alice");
        // A conference with no "id" and a participant with no "status" must still be listed, with
        // the participant directly below its conference.
        FarEnd.event("conferenceUpdated", new JSONObject().put("conference", new JSONObject().put("name", "Ad hoc")
                .put("isActive", true).put("participants", new JSONArray().put(new JSONObject().put("id", "p1").put("displayName", "Zed")))));
        Start.settle();
        assertEquals(rows().toString(), row("Ad hoc") + 1, row("Zed"));
        FarEnd.event("conferenceUpdated", new JSONObject().put("conference", new JSONObject().put("id", "c2").put("name", "Sales")
                .put("isActive", true).put("participants", new JSONArray().put(new JSONObject().put("id", "p2").put("displayName", "Yan").put("status", "CONNECTED")))));
        Start.settle();
        assertTrue(rows().toString(), rows().containsAll(Arrays.asList("Ad hoc", "Zed", "Sales", "Yan")));
    }

    @Test
    public void createMeetingFromTheMainMenu() throws Exception {
        login("alice");
        MainActivity main = app.getMainActivity();
        Start.menu(R.id.menu_addmeeting);
        assertTrue(Start.front() instanceof DetailsActivity);
        field(R.id.edittext_meeting_name).setText("Team Meeting");
        field(R.id.edittext_meeting_pin).setText("42");
        // "Team Meeting" already exists, so the first Done is refused with a toast and the form
        // stays open for a new name.
        done();
        toast("This meeting already exists.");
        field(R.id.edittext_meeting_name).setText("Alpha");
        done();
        toast("Meeting saved.");
        // After a successful save the form closes and the main activity is back in front.
        assertSame(main, Start.front());
        assertEquals("Alpha", Engine.lastParams("saveMeeting").getJSONObject("meeting").optString("name"));
        ConferencesAdapter.AdapterElement alpha = (ConferencesAdapter.AdapterElement) tab.getListAdapter().getItem(row("Alpha 0/10 participants"));
        // The new element's ownerID is "100", the value the test expects for alice's own meetings;
        // its row shows a limit of 10.
        assertEquals("100", alpha.json.optString("ownerID"));
    }

    @Test
    public void meetingFormChecksNameAndPin() throws Exception {
        login("alice");
        Start.menu(R.id.menu_addmeeting);
        field(R.id.edittext_meeting_pin).setText("12a");
        // One Done reports both errors at once: the empty name and the PIN "12a", which has a
        // non-digit.
        done();
        assertEquals("Please enter a name.", String.valueOf(field(R.id.edittext_meeting_name).getError()));
        assertEquals("The PIN must be 1 to 10 digits.", String.valueOf(field(R.id.edittext_meeting_pin).getError()));
        field(R.id.edittext_meeting_name).setText("Alpha");
        // Eleven digits is one over the PIN limit; no saveMeeting is sent while any error stands.
        field(R.id.edittext_meeting_pin).setText("12345678901");
        done();
        assertEquals("The PIN must be 1 to 10 digits.", String.valueOf(field(R.id.edittext_meeting_pin).getError()));
        assertTrue(Engine.commands("saveMeeting").isEmpty());
        field(R.id.edittext_meeting_pin).setText("");
        done();
        // An empty PIN is accepted and saved as an empty string.
        assertEquals("", Engine.lastParams("saveMeeting").getJSONObject("meeting").optString("pin"));
        toast("Meeting saved.");
    }

    @Test
    public void ownerEditsAndDeletesOthersView() throws Exception {
        login("alice");
        longPress("Design Review", "Edit");
        // Alice owns Design Review, so Edit opens the meeting form prefilled with its PIN.
        assertEquals("5678", field(R.id.edittext_meeting_pin).getText().toString());
        field(R.id.edittext_meeting_description).setText("Monthly");
        done();
        JSONObject saved = Engine.lastParams("saveMeeting");
        // The save carries the meeting's id "12", so it updates that meeting instead of creating a
        // new one.
        assertEquals("12", saved.optString("id"));
        assertEquals("Monthly", saved.getJSONObject("meeting").optString("description"));
        toast("Meeting saved.");

        longPress("Board Room", "View details");
        // Board Room is not alice's: View details hides the name edit field and shows the name as
        // plain text.
        assertEquals(View.GONE, field(R.id.edittext_meeting_name).getVisibility());
        assertEquals("Board Room", field(R.id.textview_meeting_name).getText().toString());
        Start.front().finish();
        Start.settle();

        longPress("Design Review", "Delete");
        // As owner, Delete sends deleteMeeting with the id and removes the row.
        assertEquals("12", Engine.lastParams("deleteMeeting").optString("id"));
        assertFalse(rows().toString().contains("Design Review"));
    }

    @Test
    public void meetingEditsSurviveLeavingAndComingBack() throws Exception {
        login("alice");
        longPress("Design Review", "Edit");
        field(R.id.edittext_meeting_description).setText("Monthly");
        // Leaves the form and returns; the typed description must still be there and be saved.
        Start.awayAndBack();
        assertEquals("Monthly", field(R.id.edittext_meeting_description).getText().toString());
        done();
        assertEquals("Monthly", Engine.lastParams("saveMeeting").getJSONObject("meeting").optString("description"));
    }

    @Test
    public void othersEditableMeetingIsEditedAndDeletedAsAContact() throws Exception {
        login("bob");
        longPress("Design Review", "Edit");
        // Bob does not own Design Review but may edit it, so Edit opens the contact editor instead
        // of the meeting form.
        assertNotNull(Start.front().findViewById(R.id.edittext_editcontact_name));
        Start.front().finish();
        Start.settle();
        longPress("Design Review", "Delete");
        assertEquals("12", Engine.lastParams("deleteContact").optString("id"));
        // Deleting sends deleteContact only; deleteMeeting is never sent for a meeting that is not
        // one's own.
        assertTrue(Engine.commands("deleteMeeting").isEmpty());
        assertFalse(rows().toString().contains("Design Review"));
    }

    @Test
    public void longPressCallsCopiesAndShares() throws Exception {
        login("alice");
        longPress("Team Meeting", "Copy address");
        assertEquals("8001@127.0.0.1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        longPress("Team Meeting", "Add to calendar");
        // Start.outside holds outgoing intents in the order sent, each wrapping the real intent in
        // EXTRA_INTENT: index 0 is the calendar insert, index 1 the email.
        Intent insert = Start.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Team Meeting", insert.getStringExtra(CalendarContract.Events.TITLE));
        String body = insert.getStringExtra(CalendarContract.Events.DESCRIPTION);
        // The calendar text carries the PIN, the meeting's web address and the phone number.
        assertTrue(body, body.contains("PIN: 1234") && body.contains("http://127.0.0.1/meeting/8001") && body.contains("+1 555 0100"));
        longPress("Team Meeting", "Share by email");
        Intent send = Start.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("PIN: 1234"));
        longPress("Team Meeting", "Call");
        assertEquals("8001@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void meetingWithADollarInItsNameIsShared() throws Exception {
        login("alice");
        Start.menu(R.id.menu_addmeeting);
        field(R.id.edittext_meeting_name).setText("Budget $1");
        done();
        toast("Meeting saved.");
        longPress("Budget $1", "Share by email");
        Intent send = Start.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        // The "$1" in the name reaches the email subject literally.
        assertEquals("Invitation to the meeting Budget $1", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void pinIsSharedByTheOwnerOnly() throws Exception {
        login("bob");
        longPress("Team Meeting", "Share by email");
        Intent send = Start.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Invitation to the meeting Team Meeting", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Alice owns Team Meeting, so Bob's invitation leaves its PIN "1234" out.
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("1234"));
    }

    @Test
    public void tapJoinsTheMeetingAndTheTabShowsItsConference() throws Exception {
        login("alice");
        tap("Team Meeting");
        assertEquals("8001@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
        Start.until(() -> rows().contains("Team Meeting (8001)"), "the conference");
        // Once joined, the conference row "Team Meeting (8001)" heads its participants, with the
        // user listed as "Me", and the meeting row's count rises to 2/10.
        assertEquals(Arrays.asList("Team Meeting (8001)", "Bob Baker", "Me"), rows().subList(0, 3));
        row("Team Meeting 2/10 participants");
        dial("ringing");
        // A participant still ringing shows its status in parentheses, and its title animates; a
        // connected participant's title does not.
        assertEquals("ringing (ringing)", rows().get(3));
        assertNotNull(view(3).findViewById(R.id.row_conference_participant_title).getAnimation());
        assertNull(view(1).findViewById(R.id.row_conference_participant_title).getAnimation());
    }

    @Test
    public void fullMeetingIsNotJoinedButItsConferenceCanBeTakenOverAndDropped() throws Exception {
        login("alice");
        FarEnd.joinedOnOtherDevice("8002@127.0.0.1");
        Start.settle();
        tap("Board Room 3/3");
        Start.longPress(tab.getListView(), row("Board Room 3/3"));
        // A full meeting is not joined by a tap, and its long-press menu's first entry is
        // disabled; the next assertion checks that neither tap nor menu sent a call or an invite.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().isEnabled(0));
        assertTrue(Engine.commands("makeCall").isEmpty() && Engine.commands("conferenceAddParticipant").isEmpty());
        View conference = view(row("Board Room (8002)"));
        // Before the takeover, the conference row offers takeover and hides drop; once the call
        // connects, the two swap.
        assertEquals(View.GONE, conference.findViewById(R.id.row_conference_drop).getVisibility());
        Start.click(conference.findViewById(R.id.row_conference_takeover));
        assertEquals("8002@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
        Start.until(() -> FarEnd.line().optString("state").equals("CONNECTED"), "the call");
        conference = view(row("Board Room (8002)"));
        assertEquals(View.GONE, conference.findViewById(R.id.row_conference_takeover).getVisibility());
        Start.click(conference.findViewById(R.id.row_conference_drop));
        assertNotNull(Engine.lastParams("dropCall"));
        // Dropping ends the call, and the conference row goes once the far end reports it over.
        Start.until(() -> !rows().contains("Board Room (8002)"), "the conference to end");
    }

    /** Joins Team Meeting (Bob is in it) by a tap. */
    private void inTeamMeeting() {
        login("alice");
        tap("Team Meeting");
        Start.until(() -> rows().contains("Team Meeting (8001)"), "the conference");
    }

    /** Types the dial string in the dial bar and presses its call button. */
    private void dial(String dialString) {
        TextView field = app.getMainActivity().findViewById(R.id.editText_tab_search);
        // During a conference the dial bar's button invites this dial string. The field is cleared
        // afterwards so its text does not keep filtering the list.
        field.setText(dialString);
        Start.click(app.getMainActivity().findViewById(R.id.button_tab_search));
        field.setText("");
        Start.settle();
    }

    @Test
    public void participantsAreInvitedKickedAndTheirComingsAndGoingsShow() throws Exception {
        inTeamMeeting();
        dial("erin");
        JSONObject add = Engine.commands("conferenceAddParticipant").get(0);
        // The typed string is sent as the "dialstring" param and again as the display name in
        // appData.
        assertEquals("erin", add.getJSONObject("params").optString("dialstring"));
        assertEquals("erin", add.getJSONObject("appData").optString("displayName"));
        toast("erin was invited.");
        toast("Erin Evans joined the conference.");
        dial("nobody");
        // "nobody" never answers, so the invite ends with the timeout toast.
        toast("The request timed out. nobody did not join the conference.");
        Start.click(view(row("Erin Evans")).findViewById(R.id.row_conference_participant_drop));
        // The drop button removes Erin's row at once, before the removal toasts.
        assertEquals(rows().toString(), -1, rows().indexOf("Erin Evans"));
        toast("Erin Evans was removed.");
        toast("Removed from the conference. Erin Evans left the conference.");
        FarEnd.leaves("bob", "NORMAL");
        Start.settle();
        toast("Bob Baker left the conference.");
    }

    @Test
    public void refusedInviteShowsItsError() throws Exception {
        inTeamMeeting();
        dial("bob");
        toast("bob could not be invited, already joining a conference. (error code -8)");
    }

    /** A conference calls the user during the call: the answer dialog shows and rings. */
    private Dialog invited(String name, String... participants) {
        // Counts ring commands first, so the later check proves this invite started a new ring.
        int rings = Engine.commands("startNotificationPlayback").size();
        FarEnd.conferenceInvite(name, participants);
        Start.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Engine.commands("startNotificationPlayback").size() > rings);
        return dialog;
    }

    /** The conference that called the user last. */
    private static JSONObject invite() throws Exception {
        List<JSONObject> e = Engine.events("conferenceSelfParticipantSearching");
        // The most recent conferenceSelfParticipantSearching event holds the conference that
        // called last.
        return e.get(e.size() - 1).getJSONObject("conference");
    }

    /** The answer dialog is gone and the ringing stopped. */
    private static void inviteCleared(Dialog dialog, int stops) {
        assertFalse(dialog.isShowing());
        // Stop commands must exceed the count taken before the invite, so an earlier stop cannot
        // satisfy the check.
        assertTrue(Engine.commands("stopNotificationPlayback").size() > stops);
    }

    @Test
    public void incomingConferenceIsMergedOrMigratedTo() throws Exception {
        inTeamMeeting();
        Dialog dialog = invited("Sales", "carol@127.0.0.1", "dave@127.0.0.1");
        // The answer dialog lists the calling conference's participants by contact name.
        assertTrue(Start.screenText(), Start.screenText().contains("Incoming call\n\nCarol Clark\nDave Dunn"));
        Start.click(dialog.findViewById(R.id.answerdialog_answer_button));
        // Answer merges the calling conference into the active one; the end-plus-answer button
        // below migrates to it instead, and the old conference disappears.
        assertEquals(invite().optString("id"), Engine.lastParams("conferenceMergeWithActive").optString("conferenceId"));
        inviteCleared(dialog, 0);
        Start.until(() -> rows().containsAll(Arrays.asList("Team Meeting (8001)", "Carol Clark", "Dave Dunn")), "the merge");

        dialog = invited("Support", "erin@127.0.0.1");
        Start.click(dialog.findViewById(R.id.answerdialog_endPlusAnswer_button));
        assertEquals(invite().optString("id"), Engine.lastParams("conferenceMigrateFromActive").optString("conferenceId"));
        Start.until(() -> rows().subList(0, 3).containsAll(Arrays.asList("Support", "Erin Evans", "Me")), "the migration");
        assertFalse(rows().contains("Team Meeting (8001)"));
    }

    @Test
    public void incomingConferenceIsRejectedOrEnds() throws Exception {
        inTeamMeeting();
        Dialog dialog = invited("Sales", "carol@127.0.0.1");
        Start.click(dialog.findViewById(R.id.answerdialog_reject_button));
        JSONObject reject = Engine.lastParams("conferenceRemoveParticipant");
        assertEquals(invite().optString("id"), reject.optString("conferenceId"));
        // Rejecting removes the calling conference's first participant, and the user's own call
        // stays CONNECTED.
        assertEquals(invite().getJSONArray("participants").getJSONObject(0).optString("id"), reject.optString("participantId"));
        inviteCleared(dialog, 0);
        assertEquals("CONNECTED", FarEnd.line().optString("state"));

        int stops = Engine.commands("stopNotificationPlayback").size();
        dialog = invited("Sales", "dave@127.0.0.1");
        // An invite that ends on the far side also closes the dialog and stops the ring.
        FarEnd.conferenceInviteEnds();
        Start.settle();
        inviteCleared(dialog, stops);

        stops = Engine.commands("stopNotificationPlayback").size();
        dialog = invited("Sales", "dave@127.0.0.1");
        FarEnd.endpoint("STATUS_UNREGISTERED", null);
        Start.settle();
        inviteCleared(dialog, stops);
        // Losing registration closes the dialog; registering again does not bring it back.
        FarEnd.endpoint("STATUS_REGISTERED", null);
        Start.settle();
        assertFalse(dialog.isShowing());
    }
}
