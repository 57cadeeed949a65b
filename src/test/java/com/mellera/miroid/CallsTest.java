package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;

import host.Start;

import java.util.ArrayList;
import java.util.List;

import miroidnative.Engine;
import miroidnative.FarEnd;
import miroidnative.Media;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private MiroidApplication app;
    private MainActivity main;

    private void login() {
        app = Start.boot();
        Start.realTime();
        Start.login("alice", "alice123");
        Start.until(this::registered, "registration");
        main = app.getMainActivity();
    }

    private boolean registered() {
        return app.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED;
    }

    private void dial(String who) {
        ((EditText) main.findViewById(R.id.editText_tab_search)).setText(who);
        Start.click(main.findViewById(R.id.button_tab_search));
    }

    private String line() {
        return FarEnd.line().optString("state");
    }

    private List<String> callTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject d : Engine.events("callNotification"))
            types.add(d.optString("type") + (d.has("subtype") ? ":" + d.optString("subtype") : ""));
        return types;
    }

    private String devices(String command) {
        List<String> devices = new ArrayList<>();
        for (JSONObject c : Engine.commands(command))
            devices.add(c.optJSONObject("params").optString("device"));
        return devices.toString();
    }

    private int callButtonIcon() {
        ImageButton b = main.findViewById(R.id.button_tab_search);
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private String tab() {
        return main.getTabHost().getCurrentTabTag();
    }

    private String toast() {
        View v = ShadowToast.getLatestToast().getView();
        return ((TextView) v.findViewById(R.id.toastnotification_message)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString().trim();
    }

    private void phone(String state) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        app.sendBroadcast(i);
        Start.settle();
    }

    @Test
    public void dialConnectsAndShowsTheView() {
        login();
        Engine.clearLog();
        dial("bob");
        assertEquals("bob", Engine.lastParams("makeCall").optString("dialString"));
        assertEquals("CONNECTED", line());
        assertEquals("[STATE_DIALTONE, STATE_REMOTE_RINGING, STATE_CONNECTED]", callTypes().subList(0, 3).toString());
        assertEquals(LineHandler.LineStatus.CONNECTED, app.getLineHandler().getStatus());
        assertEquals(R.drawable.ic_drop, callButtonIcon());
        assertEquals(MainActivity.TABID_VIEW, tab());
        assertEquals(View.GONE, main.findViewById(R.id.layout_dialString).getVisibility());
        View viewTab = main.getTabHost().getTabWidget().getChildTabViewAt(main.getTabHost().getTabWidget().getTabCount() - 1);
        assertNull(viewTab.findViewById(R.id.tabImage).getAnimation());
        main.getTabHost().setCurrentTabByTag(MainActivity.TABID_CONTACTS);
        main.syncGUI(); // as the next event does
        Start.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_dialString).getVisibility());
        assertNotNull("the View tab blinks while the call is elsewhere", viewTab.findViewById(R.id.tabImage).getAnimation());
        assertNotNull(viewTab.findViewById(R.id.tabBadge).getAnimation());
    }

    @Test
    public void dropFreesTheLineAndShowsTheCallInHistory() {
        login();
        dial("bob");
        Engine.clearLog();
        Start.click(main.findViewById(R.id.button_tab_search));
        assertEquals(1, Engine.commands("dropCall").size());
        assertFalse(Engine.lastParams("dropCall").has("reason"));
        assertEquals("[STATE_DISCONNECTED:DISCONNECTED_LOCAL, STATE_TERMINATED]", callTypes().subList(callTypes().size() - 2, callTypes().size()).toString());
        assertTrue(app.getLineHandler().isFree());
        assertEquals(R.drawable.ic_call_enabled, callButtonIcon());
        assertEquals(MainActivity.TABID_HISTORY, tab());
        Start.until(() -> Start.screenText().contains("Outgoing\nBob Baker"), "the call in history");
    }

    @Test
    public void failedCallsShowTheirReason() {
        login();
        String[][] cases = {{"busy", "DISCONNECTED_BUSY", main.getString(R.string.msg_callfailed_busy)},
                {"reject", "DISCONNECTED_REJECT", main.getString(R.string.msg_callfailed_reject)},
                {"offline", "DISCONNECTED_UNREACHABLE", main.getString(R.string.msg_callfailed_unreachable)},
                {"nobody", "DISCONNECTED_UNANSWERED", main.getString(R.string.msg_callfailed_unanswered)}};
        for (String[] c : cases) {
            Engine.clearLog();
            if (c[0].equals("busy")) {
                // the keyboard action of the dial field calls too
                EditText field = main.findViewById(R.id.editText_tab_search);
                field.setText(c[0]);
                field.onEditorAction(EditorInfo.IME_ACTION_GO);
                Start.settle();
            } else
                dial(c[0]);
            assertTrue(callTypes().contains("STATE_DISCONNECTED:" + c[1]));
            assertEquals(c[2], toast());
            assertTrue(app.getLineHandler().isFree());
        }
    }

    @Test
    public void incomingCallRingsComesForwardAndIsAnswered() throws Exception {
        login();
        app.getSharedPreferences(SettingsActivity.getConfigureName(), 0).edit().putBoolean("internalMirialsdk_ringtone_flash", true).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Start.settle();
        assertTrue(Start.front() instanceof SettingsActivity);
        assertTrue("a free line is not told of", Engine.commands("activity_onPause").isEmpty());
        FarEnd.call("bob");
        Start.settle();
        assertTrue(Start.front() instanceof MainActivity);
        assertEquals("INCOMING", line());
        assertEquals("[Ringer Notification, Flasher Notification]", devices("startNotificationPlayback"));
        assertTrue(Engine.commands("stopNotificationPlayback").isEmpty());
        assertTrue(Media.state().optBoolean("flashing"));
        // with conferencing the call comes as a conference of the caller: the dialog names its participants
        assertEquals("Bob Baker", dialogText(R.id.answerdialog_participants));
        Start.click(ShadowDialog.getLatestDialog().findViewById(R.id.answerdialog_answer_button));
        assertEquals(1, Engine.commands("answerCall").size());
        assertEquals("CONNECTED", line());
        assertEquals("[Ringer Notification, Flasher Notification]", devices("stopNotificationPlayback"));
        assertFalse(Media.state().optBoolean("flashing"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rejectLeavesTheCallersConferenceOrDropsTheCallBusy() throws Exception {
        login();
        FarEnd.call("bob");
        Start.settle();
        Start.click(ShadowDialog.getLatestDialog().findViewById(R.id.answerdialog_reject_button));
        JSONObject declined = Engine.lastParams("conferenceRemoveParticipant");
        JSONObject conference = Engine.events("conferenceSelfParticipantSearching").get(0).getJSONObject("conference");
        assertEquals(conference.getString("id"), declined.getString("conferenceId"));
        assertEquals(ConferencesHandler.getSelfFromConference(conference, true).getString("id"), declined.getString("participantId"));
        assertTrue(Engine.commands("dropCall").isEmpty());
        assertEquals("FREE", line());
        assertTrue(app.getLineHandler().isFree());
        assertFalse(app.getNotificationDevicesHandler().isRunning());
        main.getTabHost().setCurrentTabByTag(MainActivity.TABID_HISTORY);
        Start.until(() -> Start.screenText().contains("Missed\nBob Baker"), "the call in history");
        // without conferencing the dialog names the caller, and Reject drops the call busy
        FarEnd.coreSettings(new JSONObject().put("cssAPIversion_conferencing", 1));
        FarEnd.call("bob");
        Start.settle();
        assertEquals(main.getString(R.string.answerdialog_message) + "\nbob@127.0.0.1\nAlias: Bob Baker", dialogText(R.id.answerdialog_message));
        Start.click(ShadowDialog.getLatestDialog().findViewById(R.id.answerdialog_reject_button));
        assertEquals("busy", Engine.lastParams("dropCall").optString("reason"));
        assertTrue(app.getLineHandler().isFree());
    }

    @Test
    public void cellularCallHoldsTheCallAndRefusesIncoming() {
        login();
        dial("bob");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(Engine.lastParams("setCallOnHold").optBoolean("onHold"));
        assertTrue(FarEnd.line().optBoolean("onHold"));
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(Engine.lastParams("setCallOnHold").optBoolean("onHold"));
        assertFalse(FarEnd.line().optBoolean("onHold"));
        Start.click(main.findViewById(R.id.button_tab_search));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        Engine.clearLog();
        FarEnd.call("bob");
        Start.settle();
        assertEquals("busy", Engine.lastParams("dropCall").optString("reason"));
        assertEquals("FREE", line());
    }

    @Test
    public void leavingAndComingBackDuringACallTellsTheEngine() {
        login();
        dial("bob");
        ListView contacts = app.getContactListActivity().getListView();
        Start.until(() -> ContactsTest.texts(contacts, R.id.textview_row_contact_title).contains("Lobby Room"), "the contacts");
        Start.longPress(contacts, ContactsTest.texts(contacts, R.id.textview_row_contact_title).indexOf("Lobby Room"));
        Start.choose("View details");
        assertEquals(0, Engine.lastParams("activity_onPause").optInt("lineNum", -1));
        Start.front().finish();
        Start.settle();
        assertTrue(Start.front() instanceof MainActivity);
        assertEquals(0, Engine.lastParams("activity_onResume").optInt("lineNum", -1));
    }

    @Test
    public void uriDialWaitsForRegistration() {
        app = Start.boot();
        Start.realTime();
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://bob")).setClass(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Start.settle();
        assertTrue(Engine.commands("makeCall").isEmpty());
        Start.login("alice", "alice123");
        Start.until(() -> !Engine.commands("makeCall").isEmpty(), "the queued call");
        assertEquals("bob", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void uriDialCallsAtOnceWhenRegistered() {
        login();
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://carol")).setClass(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Start.settle();
        assertEquals("carol", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void uriDialDropsOnlyTheGuestParameter() {
        login();
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://carol;guest=Ann;transport=tcp")).setClass(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Start.settle();
        assertEquals("carol;transport=tcp", Engine.lastParams("makeCall").optString("dialString"));
    }

    @Test
    public void redirectCallsTheDestination() {
        login();
        dial("ringing");
        Engine.clearLog();
        FarEnd.redirect("carol", "ctx-1");
        Start.settle();
        JSONObject p = Engine.lastParams("makeCall");
        assertEquals("carol", p.optString("dialString"));
        assertEquals("ctx-1", p.optString("ctx"));
    }

    @Test
    public void dialWakeLockFollowsTheCall() {
        login();
        PowerManager.WakeLock lock = ReflectionHelpers.getField(main, "wakeLockDialing_");
        dial("ringing");
        assertEquals("REMOTE_RINGING", line());
        assertTrue(lock.isHeld());
        FarEnd.answer();
        Start.settle();
        assertFalse(lock.isHeld());
    }
}
