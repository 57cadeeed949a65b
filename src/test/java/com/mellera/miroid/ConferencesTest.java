package com.mellera.miroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ConferencesTest {

    private MiroidApplication app;
    private ConferencesActivity tab;

    /** Logs in and opens the Conferences tab. */
    private void login(String user) {
        app = Start.boot();
        Start.login(user, user + "123");
        app.getMainActivity().getTabHost().setCurrentTabByTag(MainActivity.TABID_CONFERENCES);
        Start.settle();
        tab = app.geConferencesActivity();
    }

    /** The row at that position as the list draws it. */
    private View view(int position) {
        return tab.getListAdapter().getView(position, null, tab.getListView());
    }

    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        String s = "";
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
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private void tap(String text) {
        int pos = row(text);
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
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            out.add(text(t.getView()).trim());
        return out;
    }

    private static String lastToast() {
        List<String> t = toasts();
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /** The meeting form in front: its name and PIN fields, and Done. */
    private static TextView field(int id) {
        return Start.front().findViewById(id);
    }

    private static void done() {
        Start.click(Start.front().getActionBar().getCustomView().findViewById(R.id.actionbar_done));
    }

    @Test
    public void meetingsListShowsCountsInOrder() throws Exception {
        login("alice");
        List<String> rows = rows();
        assertEquals("Meetings", rows.get(0));
        assertEquals("Board Room 2/3 participants", rows.get(1));
        assertEquals("Team Meeting 1/10 participants", rows.get(2));
        assertEquals("Design Review 0/5 participants", rows.get(3));
        FarEnd.joinedOnOtherDevice("8002@127.0.0.1");
        Start.settle();
        assertTrue(rows().toString(), row("Team Meeting 1/10") < row("Board Room 3/3 participants"));
        assertTrue(rows().toString(), row("Board Room 3/3 participants") < row("Design Review"));
    }

    @Test
    public void emptyListShowsItsText() throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/engine-settings.json")), "UTF-8"));
        JSONArray directory = settings.getJSONArray("directory");
        for (int i = directory.length() - 1; i >= 0; i--)
            if (directory.getJSONObject(i).optString("contactType").equals("MEETING"))
                directory.remove(i);
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), settings.toString().getBytes("UTF-8"));
        System.setProperty("miroidnative.settings", file.getPath());
        try {
            login("alice");
        } finally {
            System.clearProperty("miroidnative.settings");
        }
        assertEquals(0, tab.getListAdapter().getCount());
        assertTrue(Start.screenText().contains("No meetings"));
    }

    @Test
    public void createMeetingFromTheMainMenu() throws Exception {
        login("alice");
        MainActivity main = app.getMainActivity();
        Menu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        MenuItem add = menu.findItem(R.id.menu_addmeeting);
        assertTrue(add.isVisible() && add.isEnabled());
        main.onOptionsItemSelected(add);
        Start.settle();
        assertTrue(Start.front() instanceof DetailsActivity);
        field(R.id.edittext_meeting_name).setText("Team Meeting");
        field(R.id.edittext_meeting_pin).setText("42");
        done();
        assertEquals("This meeting already exists.", lastToast());
        field(R.id.edittext_meeting_name).setText("Alpha");
        done();
        assertEquals("Meeting saved.", lastToast());
        assertSame(main, Start.front());
        assertEquals("Alpha", Engine.lastParams("saveMeeting").getJSONObject("meeting").optString("name"));
        ConferencesAdapter.AdapterElement alpha = (ConferencesAdapter.AdapterElement) tab.getListAdapter().getItem(row("Alpha 0/10 participants"));
        assertEquals("100", alpha.json.optString("ownerID"));
    }

    @Test
    public void meetingFormChecksNameAndPin() throws Exception {
        login("alice");
        app.getMainActivity().onOptionsItemSelected(new RoboMenu(app).add(0, R.id.menu_addmeeting, 0, ""));
        Start.settle();
        field(R.id.edittext_meeting_pin).setText("12a");
        done();
        assertEquals("Please enter a name.", String.valueOf(field(R.id.edittext_meeting_name).getError()));
        assertEquals("The PIN must be 1 to 10 digits.", String.valueOf(field(R.id.edittext_meeting_pin).getError()));
        field(R.id.edittext_meeting_name).setText("Alpha");
        field(R.id.edittext_meeting_pin).setText("12345678901");
        done();
        assertEquals("The PIN must be 1 to 10 digits.", String.valueOf(field(R.id.edittext_meeting_pin).getError()));
        assertTrue(Engine.commands("saveMeeting").isEmpty());
        field(R.id.edittext_meeting_pin).setText("");
        done();
        assertEquals("", Engine.lastParams("saveMeeting").getJSONObject("meeting").optString("pin"));
        assertEquals("Meeting saved.", lastToast());
    }

    @Test
    public void ownerEditsAndDeletesOthersView() throws Exception {
        login("alice");
        longPress("Design Review", "Edit");
        assertEquals("5678", field(R.id.edittext_meeting_pin).getText().toString());
        field(R.id.edittext_meeting_description).setText("Monthly");
        done();
        JSONObject saved = Engine.lastParams("saveMeeting");
        assertEquals("12", saved.optString("id"));
        assertEquals("Monthly", saved.getJSONObject("meeting").optString("description"));
        assertEquals("Meeting saved.", lastToast());

        longPress("Board Room", "View details");
        assertEquals(View.GONE, field(R.id.edittext_meeting_name).getVisibility());
        assertEquals("Board Room", field(R.id.textview_meeting_name).getText().toString());
        Start.front().finish();
        Start.settle();

        longPress("Design Review", "Delete");
        assertEquals("12", Engine.lastParams("deleteMeeting").optString("id"));
        assertFalse(rows().toString().contains("Design Review"));
    }

    @Test
    public void othersEditableMeetingIsEditedAndDeletedAsAContact() throws Exception {
        login("bob");
        longPress("Design Review", "Edit");
        assertNotNull(Start.front().findViewById(R.id.edittext_editcontact_name));
        Start.front().finish();
        Start.settle();
        longPress("Design Review", "Delete");
        assertEquals("12", Engine.lastParams("deleteContact").optString("id"));
        assertTrue(Engine.commands("deleteMeeting").isEmpty());
        assertFalse(rows().toString().contains("Design Review"));
    }
}
