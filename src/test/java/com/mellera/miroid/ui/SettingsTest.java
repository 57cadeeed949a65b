/*
 * Robolectric tests of the settings screen, one or more per row, each finding its row by its title
 * as shown. open() logs in once per test, can push changed core settings through FarEnd first, and
 * then opens the screen from the main menu. tap and choose act on a row, and the result is checked
 * in several places: the last setCoreSettings parameters (sent), Engine.coreSettings(), the app's
 * own getters, the shared preferences and the row's summary or check state. engineData makes the
 * engine start from a modified copy of its settings file, chosen by a system property that the
 * @After method clears.
 */
package com.mellera.miroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import host.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miroidnative.Engine;
import miroidnative.FarEnd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Null until the test boots; open() logs in only while it is still null, so a test that booted
     * on its own keeps its session.
     */
    private MiroidApplication app;

    @After
    public void engineDataBack() {
        // Without this, a path set by engineData would carry into later tests in the same JVM.
        System.clearProperty("miroidnative.settings");
    }

    private void login() {
        app = Start.boot();
        Start.login("alice", "alice123");
    }

    /** The settings screen, opened from the main menu after login (with core settings changed first). */
    private PreferenceActivity open(Object... coreChanges) throws Exception {
        if (app == null)
            login();
        if (coreChanges.length > 0) {
            JSONObject changes = new JSONObject();
            // coreChanges holds alternating key and value pairs, for example open("versionMCS",
            // "2.9.1") sends {"versionMCS":"2.9.1"}. An odd count throws
            // ArrayIndexOutOfBoundsException, and a key that is not a String throws
            // ClassCastException.
            for (int i = 0; i < coreChanges.length; i += 2)
                changes.put((String) coreChanges[i], coreChanges[i + 1]);
            // The changes are pushed before the screen opens, so its rows are built from the
            // changed settings.
            FarEnd.coreSettings(changes);
            Start.settle();
        }
        Start.menu(R.id.menu_settings);
        assertTrue(Start.front() instanceof SettingsActivity);
        return (PreferenceActivity) Start.front();
    }

    /** The row with that title on the screen in front, or null when the screen does not show it. */
    private static Preference row(String title) {
        ListAdapter rows = ((PreferenceActivity) Start.front()).getListView().getAdapter();
        // The first row whose title matches is returned. The rows are compared as CharSequence, so
        // styled titles still match by their text.
        for (int i = 0; i < rows.getCount(); i++)
            if (title.contentEquals(((Preference) rows.getItem(i)).getTitle()))
                return (Preference) rows.getItem(i);
        return null;
    }

    private static void tap(String title) {
        ListView list = ((PreferenceActivity) Start.front()).getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (title.contentEquals(((Preference) rows.getItem(i)).getTitle())) {
                // The click goes through the ListView with a null view, and with the position also
                // used as the id.
                list.performItemClick(null, i, i);
                Start.settle();
                return;
            }
        // Unlike row(), a missing title fails the test.
        throw new AssertionError("no row " + title);
    }

    /** Taps a list row and picks that entry in its dialog. */
    private static void choose(String title, String entry) {
        tap(title);
        // The dialog opened by the tap must be an AlertDialog with a list. Each entry is compared
        // through String.valueOf, and the match is clicked by its index.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (entry.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                Start.settle();
                return;
            }
        throw new AssertionError("no entry " + entry + " for " + title);
    }

    private static List<String> entries(String title) {
        List<String> out = new ArrayList<>();
        // Throws ClassCastException if the row is not a ListPreference, and NullPointerException
        // if the row is absent.
        for (CharSequence e : ((ListPreference) row(title)).getEntries())
            out.add(e.toString());
        return out;
    }

    private static boolean checked(String title) {
        return ((CheckBoxPreference) row(title)).isChecked();
    }

    private static String summary(String title) {
        // A row with no summary gives the string "null" rather than null.
        return String.valueOf(row(title).getSummary());
    }

    /** The core settings the app last sent with setCoreSettings (with reinitEndpoints). */
    private static JSONObject sent() throws Exception {
        JSONObject p = Engine.lastParams("setCoreSettings");
        // Every change checked through sent() must have asked for the endpoints to be set up
        // again.
        assertTrue(p.getBoolean("reinitEndpoints"));
        return p.getJSONObject("coreSettings");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
    }

    /** The engine starts with its data file changed as given (a copy under target/). */
    private static void engineData(String key, Object value) throws Exception {
        // Each call starts again from the file stubs/engine-settings.json and changes one key, so
        // a later call does not keep the changes of an earlier one. The target directory must
        // already exist for createTempFile.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/engine-settings.json").toPath())));
        data.put(key, value);
        File f = File.createTempFile("engine-settings", ".json", new File("target"));
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes());
        System.setProperty("miroidnative.settings", f.getPath());
    }

    // ---- one test per row

    @Test
    public void autoLoginRowMakesTheNextStartLogInByItself() throws Exception {
        app = Start.boot();
        // Remember-password is ticked before login, which the automatic sign-in on the next start
        // needs.
        Start.click(Start.front().findViewById(R.id.checkbox_login_remember_password));
        Start.login("alice", "alice123");
        open();
        assertFalse(checked("Sign in automatically"));
        tap("Sign in automatically");
        assertTrue(checked("Sign in automatically"));
        // After the quit, the next Start.boot must land on MainActivity with no typing, and it
        // must authenticate the same user.
        Start.menu(R.id.menu_login_quit);
        Start.advance(100);
        app = Start.boot();
        assertTrue(Start.front() instanceof MainActivity);
        assertEquals(MiroidApplication.Status.INITIALIZATION_SUCCESSFUL, app.getStatus());
        assertEquals("alice", Engine.lastParams("performAuthentication").getString("username"));
    }

    @Test
    public void usageStatisticsRowShowsAndSetsEnableSendClientStats() throws Exception {
        // The row starts unchecked because the setting is pushed as false before the screen opens.
        open("enableSendClientStats", false);
        assertFalse(checked("Send usage statistics"));
        tap("Send usage statistics");
        assertEquals(true, sent().get("enableSendClientStats"));
        assertTrue(Engine.coreSettings().getBoolean("enableSendClientStats"));
        assertTrue(app.getCoreSettings().getBoolean("enableSendClientStats"));
        assertTrue(checked("Send usage statistics"));
    }

    @Test
    public void dialKeyboardRowMakesTheDialFieldNumeric() throws Exception {
        open();
        assertEquals("Text keyboard", summary("Keyboard for dialling"));
        choose("Keyboard for dialling", "Numeric keyboard");
        // "Numeric keyboard" is stored as dialstringDefaultAlphanum false, and the main screen's
        // dial field takes TYPE_CLASS_NUMBER at once.
        assertEquals(false, sent().get("dialstringDefaultAlphanum"));
        assertFalse(Engine.coreSettings().getBoolean("dialstringDefaultAlphanum"));
        assertEquals("Numeric keyboard", summary("Keyboard for dialling"));
        TextView dial = app.getMainActivity().findViewById(R.id.editText_tab_search);
        assertEquals(InputType.TYPE_CLASS_NUMBER, dial.getInputType());
    }

    @Test
    public void microphoneRowSetsMutedOnCall() throws Exception {
        open();
        assertEquals("Microphone on", summary("Microphone when a call starts"));
        choose("Microphone when a call starts", "Microphone muted");
        assertEquals(true, sent().get("micDefaultMutedOnCall"));
        assertTrue(Engine.coreSettings().getBoolean("micDefaultMutedOnCall"));
        assertTrue(app.getDefaultMicMutedOnCall());
        assertEquals("Microphone muted", summary("Microphone when a call starts"));
    }

    @Test
    public void cellularBandwidthRowShowsOnlyWithACellularNetwork() throws Exception {
        open();
        // With no cellular network type the row is absent. The screen is finished, LTE is
        // reported, and the reopened screen then shows the row.
        assertNull(row("Bandwidth on mobile data"));
        Start.front().finish();
        Start.settle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        open();
        assertEquals("Limited", summary("Bandwidth on mobile data"));
        choose("Bandwidth on mobile data", "Automatic");
        // "Automatic" is stored as -1.
        assertEquals(-1, sent().get("defaultCellBandwidth"));
        assertEquals(-1, Engine.coreSettings().getInt("defaultCellBandwidth"));
        assertEquals(-1, app.getDefaultCellBandwidth());
        assertEquals("Automatic", summary("Bandwidth on mobile data"));
    }

    @Test
    public void mediaEncryptionRowSetsThePolicyAndTheEndpointRegistersAgain() throws Exception {
        open();
        assertEquals("Off", summary("Media encryption"));
        // The log is cleared just before the choice, so the two endpointNotification events
        // counted below both follow the change.
        Engine.clearLog();
        choose("Media encryption", "Always");
        assertEquals("REQUIRED", sent().get("sip_mediaEncryption"));
        assertEquals("REQUIRED", Engine.coreSettings().getString("sip_mediaEncryption"));
        assertEquals("REQUIRED", app.getCoreSettings().getString("sip_mediaEncryption"));
        assertEquals("Always", summary("Media encryption"));
        assertEquals(2, Engine.events("endpointNotification").size());
    }

    @Test
    public void mediaEncryptionRowFollowsEnableCfgAndTheServerVersion() throws Exception {
        // When enableCfgMediaEncryption is false the row stays, but greyed out, still showing the
        // ENABLED value as "When available". A versionMCS of 2.9.1 removes the row entirely.
        open("enableCfgMediaEncryption", false, "sip_mediaEncryption", "ENABLED");
        assertFalse(row("Media encryption").isEnabled());
        assertEquals("When available", summary("Media encryption"));
        Start.front().finish();
        open("versionMCS", "2.9.1");
        assertNull(row("Media encryption"));
    }

    @Test
    public void ringRowsDecideWhatAnIncomingCallPlays() throws Exception {
        open();
        assertTrue(checked("Ring"));
        assertFalse(checked("Flash the camera light"));
        assertFalse(checked("Vibrate"));
        tap("Ring");
        tap("Vibrate");
        // Each default passed to getBoolean is the opposite of the value expected, so a key that
        // was never written fails the check.
        assertFalse(prefs().getBoolean("internalMirialsdk_ringtone_audio", true));
        assertTrue(prefs().getBoolean("internalMirialsdk_ringtone_vibrator", false));
        // With ring off and vibrate on, an incoming call from FarEnd must start exactly one
        // playback, on the vibration device.
        FarEnd.call("bob@127.0.0.1");
        Start.settle();
        assertEquals(1, Engine.commands("startNotificationPlayback").size());
        assertEquals("Vibration Notification", Engine.lastParams("startNotificationPlayback").getString("device"));
    }

    @Test
    public void flashAndVibrationRowsShowOnlyForReportedDevices() throws Exception {
        // The reported devices include a vibration device but no flash device, so only the Vibrate
        // row may appear.
        engineData("notificationDevices", new JSONArray(Arrays.asList("Ringer Notification", "Vibration Notification")));
        open();
        assertNull(row("Flash the camera light"));
        assertTrue(row("Vibrate") != null);
    }

    @Test
    public void presenceRowsFetchTheContactsAgainInTheNewOrderAndFilter() throws Exception {
        open();
        assertTrue(checked("Group contacts by status"));
        assertFalse(checked("Show unavailable contacts"));
        // Each toggle must fetch the contacts again. Both fetches order by name then surname;
        // grouping adds a filter, and showing unavailable contacts drops it.
        tap("Group contacts by status");
        JSONObject p = Engine.lastParams("getContacts");
        assertEquals("[\"name\",\"surname\"]", p.getJSONObject("orderBy").getJSONArray("fields").toString());
        assertTrue(p.has("filter"));
        tap("Show unavailable contacts");
        p = Engine.lastParams("getContacts");
        assertEquals("[\"name\",\"surname\"]", p.getJSONObject("orderBy").getJSONArray("fields").toString());
        assertFalse(p.has("filter"));
    }

    @Test
    public void presenceRowsShowOnlyWithEnablePresence() throws Exception {
        open("enablePresence", false);
        assertNull(row("Group contacts by status"));
        assertNull(row("Show unavailable contacts"));
    }

    @Test
    public void h264RowsSetTheVideoCapabilityPreferences() throws Exception {
        open();
        assertTrue(checked("Hardware H.264 decoding"));
        tap("Hardware H.264 decoding");
        // Unchecking hardware decoding leaves only H263 in the receive preference list, both in
        // what is sent and in what Engine keeps.
        assertEquals("[\"H263\"]", sent().getJSONArray("capClassesVideoRxPreference").toString());
        assertEquals("[\"H263\"]", Engine.coreSettings().getJSONArray("capClassesVideoRxPreference").toString());
        assertFalse(checked("Hardware H.264 decoding"));
        tap("Hardware H.264 encoding");
        assertEquals("[\"H263\"]", sent().getJSONArray("capClassesVideoTxPreference").toString());
        // Encoding follows the same pattern on the transmit list, and the app's getter turns
        // false.
        assertFalse(app.isHardwareCodecH264EncoderEnabled());
    }

    @Test
    public void h264RowsShowOnlyWhenTheCapsListH264() throws Exception {
        // A receive-enabled list without H.264 hides only the decoding row.
        open("capClassesVideoRxEnabled", new JSONArray(Arrays.asList("H263")));
        assertNull(row("Hardware H.264 decoding"));
        assertTrue(row("Hardware H.264 encoding") != null);
    }

    @Test
    public void h264RowsAreUncheckedWithoutThePreferenceLists() throws Exception {
        // JSONObject.NULL removes both preference lists, and both rows then show unchecked.
        open("capClassesVideoRxPreference", JSONObject.NULL, "capClassesVideoTxPreference", JSONObject.NULL);
        assertFalse(checked("Hardware H.264 decoding"));
        assertFalse(checked("Hardware H.264 encoding"));
    }

    @Test
    public void echoCancellationRowSetsUseAEC() throws Exception {
        open();
        assertFalse(checked("Echo cancellation"));
        tap("Echo cancellation");
        // The tick is stored locally under software_aec_enable and also sent to the engine as
        // useAEC.
        assertTrue(prefs().getBoolean("software_aec_enable", false));
        assertEquals(true, sent().get("useAEC"));
        assertTrue(Engine.coreSettings().getBoolean("useAEC"));
        assertTrue(checked("Echo cancellation"));
    }

    @Test
    public void aWiredHeadsetTurnsAECOffUntilItIsUnplugged() throws Exception {
        open();
        tap("Echo cancellation");
        // Headset state 1 turns useAEC off, whatever the row shows.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Start.settle();
        assertEquals(false, sent().get("useAEC"));
        assertFalse(Engine.coreSettings().getBoolean("useAEC"));
        // The log is cleared so the empty check covers only the two taps. While a headset is
        // plugged in, toggling the row twice sends no setCoreSettings.
        Engine.clearLog();
        tap("Echo cancellation");
        tap("Echo cancellation");
        assertTrue(Engine.commands("setCoreSettings").isEmpty());
        // Headset state 0 brings useAEC back to true, because the row was left ticked.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Start.settle();
        assertEquals(true, sent().get("useAEC"));
        assertTrue(Engine.coreSettings().getBoolean("useAEC"));
    }

    @Test
    public void pictureInPictureRowSetsTheInCallLayout() throws Exception {
        open();
        assertEquals("Bottom right", summary("Self-view position"));
        // The entries are listed in this order. "Top left" is sent as "Upper Left", and that is
        // the value the app then reports.
        assertEquals(Arrays.asList("Bottom left", "Bottom right", "Top left", "Top right", "Hidden"), entries("Self-view position"));
        choose("Self-view position", "Top left");
        assertEquals("Upper Left", sent().get("inCallLayoutConfiguration"));
        assertEquals("Upper Left", Engine.coreSettings().getString("inCallLayoutConfiguration"));
        assertEquals("Upper Left", app.getPIPPositionPreference());
        assertEquals("Top left", summary("Self-view position"));
    }

    @Test
    public void diagnosticReportIsMailedWithTheEngineReportAttached() throws Exception {
        open();
        tap("Send diagnostic report");
        String path = Engine.lastParams("startCoroner").getString("reportFile");
        assertTrue(new File(path).isFile());
        assertEquals(1, Start.outside.size());
        Intent mail = Start.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("file://" + path, String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT), body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(subject, subject.startsWith(app.getString(R.string.app_name) + " 1.0-1 diagnostic report "));
        // The subject begins with the app name, version and "diagnostic report", and neither the
        // subject nor the body may contain a dollar sign.
        assertFalse(body, (subject + body).contains("$"));
    }

    @Test
    public void aFailedDiagnosticReportShowsItsToast() throws Exception {
        open();
        // The name is the app name plus ".coroner", with spaces replaced by underscores. A
        // directory is created at that name in external storage before the tap, and the report
        // must then fail: nothing is sent out, and the failure toast shows.
        String name = (app.getString(R.string.app_name) + ".coroner").replace(' ', '_');
        new File(android.os.Environment.getExternalStorageDirectory(), name).mkdirs();
        tap("Send diagnostic report");
        assertTrue(Start.outside.isEmpty());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toastnotification_message);
        assertEquals(app.getString(R.string.diagnostic_report_gen_failed), message.getText().toString());
    }

    @Test
    public void screenMenuShowsAboutAndQuits() throws Exception {
        open();
        Start.menu(R.id.menu_login_about);
        // The settings screen's own menu shows the About text and quits with one quit command and
        // one exit.
        assertTrue(Start.screenText().contains(app.getString(R.string.app_name) + "\nVersion"));
        Start.menu(R.id.menu_login_quit);
        Start.advance(100);
        assertEquals(1, Engine.commands("quit").size());
        assertEquals(1, Start.exits);
    }
}
