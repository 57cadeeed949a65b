/*
 * Robolectric tests for the contacts tab: which contacts it lists and in what order, presence
 * icons, the add and edit form, the long-press menu, tap-to-call, and dial-bar search, which also
 * filters the call history. logIn waits for the first rows. Each test then acts through Start,
 * reads the app's commands and events with Engine, and injects presence, calls and hang-ups with
 * FarEnd. The package-visible static helpers render rows through a list's adapter, read the latest
 * dialog menu, toast, clipboard and front-activity field, and are reused by HistoryTest.
 */
package com.mellera.miroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mellera.miroid.ui.DetailsActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;

import host.Start;
import miroidnative.Engine;
import miroidnative.FarEnd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private MiroidApplication app;

    private void logIn() {
        app = Start.boot();
        Start.login("alice", "alice123");
        // The list fills some time after login. rows() returns an empty list while the contact
        // list activity does not exist yet, so this wait can poll from boot onward.
        Start.until(() -> rows().size() > 0, "the contact list");
    }

    private ListView list() {
        return app.getContactListActivity().getListView();
    }

    private List<String> rows() {
        return app.getContactListActivity() == null ? new ArrayList<>() : texts(list(), R.id.textview_row_contact_title);
    }

    // ---- steps shared with HistoryTest

    /** The row views the list's adapter makes, as the list shows them when scrolled. */
    static List<View> views(ListView l) {
        List<View> out = new ArrayList<>();
        // A null convertView makes each row a fresh view built from the adapter's current data.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(l.getAdapter().getView(i, null, l));
        return out;
    }

    static List<String> texts(ListView l, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(l))
            out.add(((TextView) v.findViewById(id)).getText().toString());
        return out;
    }

    /** Taps the row at that position as the list view does. */
    static void tap(ListView l, int pos) {
        // Passes the rendered row and the adapter's item id, the same arguments a real tap gives
        // the click listener.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getItemIdAtPosition(pos));
        Start.settle();
    }

    /** The labels of the long-press menu shown; one that can't be picked ends in " (off)". */
    static List<String> menu() {
        ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            out.add(a.getItem(i) + (a.isEnabled(i) ? "" : " (off)"));
        return out;
    }

    static String toast() {
        // Reads the message TextView inside the toast's custom layout, not the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastnotification_message)).getText().toString();
    }

    static String clipboard() {
        // String.valueOf turns a missing clip into the text "null" rather than throwing.
        return String.valueOf(((ClipboardManager) MiroidApplication.getInstance().getSystemService("clipboard")).getText());
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String field(int id) {
        return ((TextView) Start.front().findViewById(id)).getText().toString();
    }

    // ---- the contacts tab

    private int icon(String title) {
        ImageView v = views(list()).get(rows().indexOf(title)).findViewById(R.id.imageview_row_contact_presence);
        // Returns the resource the presence drawable was made from, or 0 when the icon is hidden;
        // the title must be listed, since indexOf gives -1 otherwise.
        return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void listShowsStandardContactsGroupedByPresenceWithIcons() throws Exception {
        logIn();
        // The first syncContacts command asks for a broadcast.
        assertTrue(Engine.commands("syncContacts").get(0).optBoolean("broadcast"));
        // the meetings and Carol (not available, hidden by default) are left out
        assertEquals(Arrays.asList("Bob Baker", "Erin Evans", "Lobby Room", "Dave Dunn"), rows());
        // Bob is available, Erin idle and Dave an external endpoint; each maps to its own
        // drawable.
        assertEquals(R.drawable.presence_icon_available, icon("Bob Baker"));
        assertEquals(R.drawable.presence_icon_idle, icon("Erin Evans"));
        assertEquals(R.drawable.presence_icon_external_endpoint, icon("Dave Dunn"));

        app.getSharedPreferences(SettingsActivity.getConfigureName(), 0).edit()
                .putBoolean(app.getString(R.string.key_presence_opt_show_unavailable), true).commit();
        FarEnd.presence("bob@127.0.0.1", "UNKNOWN");
        Start.until(() -> rows().contains("Carol Clark"), "the unavailable contacts");
        // With unavailable contacts shown, Carol appears, and Bob, now UNKNOWN, moves below her
        // while Dave stays last.
        assertEquals(Arrays.asList("Erin Evans", "Lobby Room", "Carol Clark", "Bob Baker", "Dave Dunn"), rows());
        assertEquals(R.drawable.presence_icon_not_available, icon("Carol Clark"));
        assertEquals(R.drawable.presence_icon_unknown, icon("Bob Baker"));
    }

    @Test
    public void withoutPresenceEveryContactIsListedByNameWithoutIcon() throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/engine-settings.json")), "UTF-8"));
        // With presence off, every contact, Carol included, is listed alphabetically and no icon
        // is shown (icon returns 0).
        settings.getJSONObject("coreSettings").put("enablePresence", false);
        File file = File.createTempFile("engine-settings", ".json");
        Files.write(file.toPath(), settings.toString().getBytes("UTF-8"));
        System.setProperty("miroidnative.settings", file.getPath());
        try {
            logIn();
        } finally {
            System.clearProperty("miroidnative.settings");
            file.delete();
        }
        assertEquals(Arrays.asList("Bob Baker", "Carol Clark", "Dave Dunn", "Erin Evans", "Lobby Room"), rows());
        assertEquals(0, icon("Bob Baker"));
    }

    @Test
    public void addContactFromTheMenuSavesItAndListsIt() {
        logIn();
        Start.menu(R.id.menu_contactlist_add);
        Activity details = Start.front();
        assertTrue(details instanceof DetailsActivity);
        assertTrue(details.findViewById(R.id.actionbar_done).isShown());
        type(details, R.id.edittext_editcontact_name, "Zoe");
        type(details, R.id.edittext_editcontact_surname, "Zimmer");
        type(details, R.id.edittext_editcontact_sipuri, "zoe@127.0.0.1");
        Start.click(details.findViewById(R.id.actionbar_done));

        JSONObject saved = Engine.lastParams("saveContact");
        // A new contact is saved without an id, and the notification type is "created".
        assertFalse(saved.has("id"));
        assertEquals("zoe@127.0.0.1", saved.optJSONObject("contact").optString("sip_id"));
        assertEquals("created", Engine.events("contactNotification").get(0).optString("type"));
        assertTrue(Start.front() instanceof MainActivity);
        assertEquals("Contact saved.", toast());
        Start.until(() -> rows().contains("Zoe Zimmer"), "the new contact");
    }

    @Test
    public void missingFieldShowsAlertAndRefusalShowsToast() {
        logIn();
        Start.menu(R.id.menu_contactlist_add);
        Activity details = Start.front();
        Start.click(details.findViewById(R.id.actionbar_done));
        // An empty name is reported in an alert before the SIP address is checked; nothing reaches
        // saveContact until both are filled.
        assertEquals("Please enter a name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        type(details, R.id.edittext_editcontact_name, "Bobby");
        Start.click(details.findViewById(R.id.actionbar_done));
        assertEquals("Please enter a SIP address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(Engine.commands("saveContact").isEmpty());

        type(details, R.id.edittext_editcontact_sipuri, "sip:BOB@127.0.0.1");
        Start.click(details.findViewById(R.id.actionbar_done));
        assertEquals("This contact already exists.", toast());
        // A blank name with a new address is refused with a toast; the form stays in front and no
        // contact notification is raised.
        type(details, R.id.edittext_editcontact_name, " ");
        type(details, R.id.edittext_editcontact_sipuri, "bobby@127.0.0.1");
        Start.click(details.findViewById(R.id.actionbar_done));
        assertEquals("The contact could not be saved.", toast());
        assertSame(details, Start.front());
        assertTrue(Engine.events("contactNotification").isEmpty());
    }

    // ---- the long-press menu and the tap

    @Test
    public void longPressMenuCallsCopiesAndOffersChatToAvailableContacts() {
        logIn();
        Start.longPress(list(), rows().indexOf("Bob Baker"));
        // Bob is available, so Chat is enabled and his own contact offers Edit and Delete.
        assertEquals(Arrays.asList("Call", "Copy address", "Chat", "Edit", "Delete"), menu());
        Start.choose("Copy address");
        assertEquals("bob@127.0.0.1", clipboard());
        FarEnd.presence("erin@127.0.0.1", "UNKNOWN");
        // Made UNKNOWN, Erin moves to index 3, and her Chat entry is disabled; Dave's is disabled
        // too.
        Start.until(() -> rows().indexOf("Erin Evans") == 3, "Erin's new presence");
        Start.longPress(list(), rows().indexOf("Erin Evans"));
        assertTrue(menu().contains("Chat (off)"));
        Start.longPress(list(), rows().indexOf("Dave Dunn"));
        assertTrue(menu().contains("Chat (off)"));
        Start.longPress(list(), rows().indexOf("Lobby Room"));
        // Lobby Room offers View details instead of Edit and Delete.
        assertEquals(Arrays.asList("Call", "Copy address", "Chat (off)", "View details"), menu());
        Start.choose("Call");
        assertEquals("lobby@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void editSavesTheContactUnderItsId() {
        logIn();
        Start.longPress(list(), rows().indexOf("Bob Baker"));
        Start.choose("Edit");
        Activity details = Start.front();
        assertEquals("Bob", field(R.id.edittext_editcontact_name));
        type(details, R.id.edittext_editcontact_surname, "Builder");
        Start.click(details.findViewById(R.id.actionbar_done));
        JSONObject saved = Engine.lastParams("saveContact");
        // Editing keeps the contact's id "1", so the save is an update and the notification type
        // is "updated".
        assertEquals("1", saved.optString("id"));
        assertEquals("Builder", saved.optJSONObject("contact").optString("surname"));
        assertEquals("updated", Engine.events("contactNotification").get(0).optString("type"));
        Start.until(() -> rows().contains("Bob Builder"), "the edited contact");
    }

    @Test
    public void viewShowsTheReadOnlyPane() {
        logIn();
        Start.longPress(list(), rows().indexOf("Lobby Room"));
        Start.choose("View details");
        assertTrue(Start.front() instanceof DetailsActivity);
        ViewSwitcher switcher = Start.front().findViewById(R.id.viewswitcher_editcontact);
        // Child 1 of the switcher is the read-only pane; Done is either absent or hidden there.
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("lobby@127.0.0.1", field(R.id.view_editcontact_sipuri));
        View done = Start.front().findViewById(R.id.actionbar_done);
        assertTrue(done == null || !done.isShown());
    }

    @Test
    public void aReadOnlyContactStaysReadOnlyAfterLeavingAndComingBack() {
        logIn();
        Start.longPress(list(), rows().indexOf("Lobby Room"));
        Start.choose("View details");
        Start.awayAndBack();
        ViewSwitcher switcher = Start.front().findViewById(R.id.viewswitcher_editcontact);
        assertEquals(1, switcher.getDisplayedChild());
    }

    @Test
    public void editsSurviveLeavingAndComingBack() {
        logIn();
        Start.longPress(list(), rows().indexOf("Bob Baker"));
        Start.choose("Edit");
        Activity details = Start.front();
        type(details, R.id.edittext_editcontact_surname, "Builder");
        Start.awayAndBack();
        assertEquals("Builder", field(R.id.edittext_editcontact_surname));
        Start.click(details.findViewById(R.id.actionbar_done));
        assertEquals("Builder", Engine.lastParams("saveContact").optJSONObject("contact").optString("surname"));
    }

    @Test
    public void deleteRemovesTheRow() {
        logIn();
        Start.longPress(list(), rows().indexOf("Dave Dunn"));
        Start.choose("Delete");
        // Dave's id is "3"; the row goes once the deletion notification arrives.
        assertEquals("3", Engine.lastParams("deleteContact").optString("id"));
        assertEquals("deleted", Engine.events("contactNotification").get(0).optString("type"));
        Start.until(() -> !rows().contains("Dave Dunn"), "the row to go");
    }

    @Test
    public void tapCallsTheContactButNotDuringACallWithoutEscalation() {
        logIn();
        tap(list(), rows().indexOf("Erin Evans"));
        assertEquals("erin@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
        Start.until(() -> app.getConferencesHandler().isConferenceConnected(), "the call");
        // The log is cleared once the call is up, so only the second tap's commands are checked:
        // during a call a tap sends neither a new call nor an invite.
        Engine.clearLog();
        tap(list(), rows().indexOf("Bob Baker"));
        assertTrue(Engine.commands("makeCall").isEmpty());
        assertTrue(Engine.commands("conferenceAddParticipant").isEmpty());
    }

    // ---- search in the dial bar

    @Test
    public void dialBarSearchFiltersBothListsAndTellsWhenNothingMatches() {
        logIn();
        // Two finished calls fill the history; zack has no contact entry.
        FarEnd.call("dave@127.0.0.1");
        FarEnd.hangUp();
        FarEnd.call("zack@127.0.0.1");
        FarEnd.hangUp();
        ListView history = app.getHistoryActivity().getListView();
        Start.until(() -> history.getAdapter().getCount() == 2, "the history");
        MainActivity main = app.getMainActivity();
        TextView dial = main.findViewById(R.id.editText_tab_search);

        dial.setText("dun");
        Start.until(() -> rows().equals(Arrays.asList("Dave Dunn")), "the matching contact");
        Start.until(() -> texts(history, R.id.textview_row_history_title).equals(Arrays.asList("Dave Dunn")), "the matching call");
        // The search text is also passed to the engine's getHistory request.
        assertEquals("dun", Engine.lastParams("getHistory").optJSONObject("search").optString("text"));

        dial.setText("qq");
        Start.until(() -> rows().isEmpty() && history.getAdapter().isEmpty(), "no match");
        // Each empty text quotes the query.
        assertEquals("No contacts match \"qq\".", ((TextView) app.getContactListActivity().findViewById(R.id.contactlist_text_empty_list)).getText().toString());
        assertEquals("No calls match \"qq\".", ((TextView) app.getHistoryActivity().findViewById(R.id.history_text_empty_list)).getText().toString());

        // The clear button empties the field, and both lists return in full: four contacts and two
        // calls.
        Start.click(main.findViewById(R.id.button_tab_search_clear));
        assertEquals("", dial.getText().toString());
        Start.until(() -> rows().size() == 4 && history.getAdapter().getCount() == 2, "the whole lists");
    }
}
