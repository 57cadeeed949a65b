/*
 * Robolectric tests of how the app reacts to events the scripted far end pushes through the
 * engine: quit-only error dialogs, warnings, software updates, account validation, the
 * registration notification, banner downloads, screen on and off, loss of authentication, and
 * restarting after a guest call. Each test either boots only or boots and signs in through login.
 * quitDialog checks the shape of the dialog in front and returns its title and message as one
 * string for comparison. serveBanner starts a local HTTP server and stores it in the server field,
 * and stopServer shuts it down after every test.
 */
package com.mellera.miroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.softphone.sdk.MelleraSDK;
import com.sun.net.httpserver.HttpServer;

import host.Start;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import miroidnative.Engine;
import miroidnative.FarEnd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {

    private MiroidApplication app;
    /**
     * Stays null unless serveBanner ran, in which case stopServer has nothing to stop.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    private void login() {
        app = Start.boot();
        Start.login("alice", "alice123");
    }

    /** The quit-only dialog in front: its title and message; its button quits. */
    private static String quitDialog() {
        // The latest dialog is the one under test, so callers must settle before calling this.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog cannot be cancelled; its only way out is the Quit button, and the negative
        // button is hidden.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Quit", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Joins the title and the message with ": " so each case compares against a single
        // expected string.
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    // ---- dialogs the engine drives

    @Test
    public void systemErrorsShowTheirQuitDialog() {
        // Each row holds the error code sent and the expected "title: message"; the last code gets
        // the generic error title and text.
        String[][] cases = {
            {"unreachableDNS", "Network error: The name server cannot be reached."},
            {"networkFailure", "Network error: The network is not available."},
            {"unlicensedDevice", "Device error: This device (robolectric) is not licensed."},
            {"diskFull", "An error occurred.: An error occurred."}};
        for (String[] c : cases) {
            // A fresh boot per case makes that case's dialog the latest one.
            app = Start.boot();
            FarEnd.systemError(c[0]);
            Start.settle();
            assertTrue(Start.front() instanceof MainActivity);
            assertEquals(c[1], quitDialog());
        }
        // Only the last case's dialog is answered; that one click gives exactly one quit command
        // and one exit.
        Start.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, Engine.commands("quit").size());
        assertEquals(1, Start.exits);
    }

    @Test
    public void provisioningErrorsShowTheirQuitDialog() {
        String[][] cases = {
            {"unsupported", "This client is not supported by the server."},
            {"invalidServerVersion", "The server version is not supported."},
            {"serverNotConfigured", "The server is not configured."},
            {"serverConnectionFailure", "Cannot connect to the server."},
            {"unlicensedPlatform", "The server is not licensed for this platform."},
            {"missingServerSDKLicense", "The server has no licence for this client."}};
        for (String[] c : cases) {
            app = Start.boot();
            FarEnd.provisioningError(c[0]);
            Start.settle();
            // Every provisioning error shares the same title, so only the message varies per case.
            assertEquals("Configuration error: " + c[1], quitDialog());
        }
    }

    @Test
    public void theServerSigningTheUserOutShowsTheQuitDialog() {
        String[][] cases = {
            {"MCS_ADMIN", "Signed out: An administrator signed you out."},
            {"MCS_SEIZED", "Signed out: Your account was signed in on another device."}};
        for (String[] c : cases) {
            login();
            // Settings is opened first, so the check below shows that the sign-out brings the main
            // activity back to the front.
            Start.menu(R.id.menu_settings);
            // An unregistered status that carries a reason code is what triggers the sign-out
            // dialog.
            FarEnd.endpoint("STATUS_UNREGISTERED", c[0]);
            Start.settle();
            assertTrue(Start.front() instanceof MainActivity);
            assertEquals(c[1], quitDialog());
        }
    }

    @Test
    public void unsupportedDeviceWarningShowsOncePerVersion() {
        login();
        FarEnd.systemWarning("unsupportedDevice");
        Start.settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device (robolectric) is not supported. Some features may not work.", shadowOf(d).getMessage().toString());
        // Dismissing the dialog means a second dialog would have to be new in order to be showing.
        d.dismiss();
        FarEnd.systemWarning("unsupportedDevice");
        Start.settle();
        // The latest dialog is still the dismissed one, so the repeated warning opened nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnsupportedCpuWarnsThenContinuesOrQuits() {
        // The loop runs twice: first accepting the warning, then declining it.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Only an unsupported ABI is reported to the booted app, so the CPU warning appears at
            // startup.
            ShadowBuild.setSupportedAbis(new String[] {"armeabi"});
            app = Start.boot();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.msg_warning_unsupported_armeabi_message), shadowOf(d).getMessage().toString());
            // Until the dialog is answered the SDK is not created, and the search tab button stays
            // disabled.
            assertNull("the engine waits for the answer", MelleraSDK.getMelleraCoreSDK());
            assertFalse(Start.front().findViewById(R.id.button_tab_search).isEnabled());
            Start.click(d.getButton(button));
            if (button == AlertDialog.BUTTON_POSITIVE) {
                assertNotNull(MelleraSDK.getMelleraCoreSDK());
                assertTrue(Start.front() instanceof LoginActivity);
            } else {
                // Declining exits asynchronously, so the test waits for the exit and then checks
                // the quit reason saved in preferences.
                Start.until(() -> Start.exits > 0, "the exit");
                assertEquals("USER_MSG_QUIT", app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE)
                        .getString(app.getString(R.string.key_quit_reason), null));
            }
        }
    }

    @Test
    public void softwareUpdatesAreSkippedUnlessForced() throws Exception {
        app = Start.boot();
        // A non-forced update is skipped with a skipUpdate command.
        FarEnd.event("softwareUpdateNotification", new JSONObject().put("forced", false));
        Start.settle();
        assertEquals(1, Engine.commands("skipUpdate").size());
        FarEnd.event("softwareUpdateNotification", new JSONObject().put("forced", true).put("minRequiredVersion", "2.0").put("latestVersion", "2.1"));
        Start.settle();
        // The count stays at 1: a forced update is not skipped but blocks login with the minimum
        // version.
        assertEquals(1, Engine.commands("skipUpdate").size());
        TextView error = Start.front().findViewById(R.id.textview_login_error);
        assertEquals("Please update the app to version 2.0 or later.", error.getText().toString());
    }

    @Test
    public void anAccountToValidateShowsTheValidationDialog() {
        app = Start.boot();
        // Signing in with this account makes the engine ask for validation, which shows a dialog.
        Start.login("newcomer", "newcomer123");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Account not validated", shadowOf(d).getTitle().toString());
        Start.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button opens the validation link, which MainMenuTest.viewed reports.
        assertEquals("http://127.0.0.1/validate", MainMenuTest.viewed());
    }

    // ---- background jobs

    private Notification registration() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification the app posted under this id; the tests below read it as the
        // registration status.
        return shadowOf(nm).getNotification(1001337);
    }

    private String registrationText() {
        Notification n = registration();
        // Title and text joined with " / " so one string captures both.
        return shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText();
    }

    @Test
    public void registrationStatusFollowsTheEndpointInTheNotificationBar() throws Exception {
        login();
        assertEquals("Video Call: Connected / alice@127.0.0.1 (+1 555 0100.1001)", registrationText());
        // The status notification is posted as ongoing.
        assertTrue((registration().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A null reason changes only the status text and opens no sign-out dialog.
        FarEnd.endpoint("STATUS_UNREGISTERED", null);
        Start.settle();
        assertEquals("Video Call: Not connected / alice@127.0.0.1 (+1 555 0100.1001)", registrationText());
        FarEnd.endpoint("STATUS_REGISTERING", null);
        Start.settle();
        assertTrue(registrationText().startsWith("Video Call: Connecting"));
        FarEnd.endpoint("FINAL_REGISTRATION_FAILURE", null);
        Start.settle();
        assertTrue(registrationText().startsWith("Video Call: Connection error"));
        Start.menu(R.id.menu_settings);
        // Sending the notification's content intent while settings is open brings the main
        // activity to the front.
        registration().contentIntent.send();
        Start.settle();
        assertTrue(Start.front() instanceof MainActivity);
    }

    /** A server on this machine answering the banner path; fails while failures > 0. */
    private AtomicInteger serveBanner(AtomicInteger failing) throws Exception {
        // A relative path, so the test must run from the module directory; the launcher icon
        // serves as the banner image.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", x -> {
            requests.incrementAndGet();
            boolean fail = failing.get() > 0;
            // A failing reply is a 503 with length -1, so no body follows; a success sends the
            // whole image.
            x.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : png.length);
            if (!fail)
                try (OutputStream out = x.getResponseBody()) {
                    out.write(png);
                }
            // Closing in both branches ends the exchange so the client gets its reply.
            x.close();
        });
        server.start();
        // The base URL carries the port the system chose.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The banner settings go to the engine before login, so the app finds them once signed in.
        FarEnd.coreSettings(new JSONObject().put("mobileBannerUrl", base + "banner.png").put("mobileBannerConfiguration",
                new JSONObject().put("link", base).put("backgroundColor", "#336699").put("alignment", "right")));
        // The request counter lets callers watch for retries.
        return requests;
    }

    private boolean bannerShown() {
        return app.getMainActivity().findViewById(R.id.imageview_main_banner).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bannerIsDownloadedAndShownAndOpensItsLink() throws Exception {
        app = Start.boot();
        serveBanner(new AtomicInteger());
        Start.login("alice", "alice123");
        Start.until(this::bannerShown, "the banner");
        LinearLayout layout = app.getMainActivity().findViewById(R.id.layout_banner);
        // The background colour and right alignment from the banner configuration reach the
        // layout.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(Gravity.RIGHT, layout.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        Start.click(app.getMainActivity().findViewById(R.id.imageview_main_banner));
        // Clicking the banner sends the configured link outside the app, and Start.outside records
        // that intent.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/", Start.outside.get(0).getDataString());
    }

    @Test
    public void aFailedBannerDownloadIsRetried() throws Exception {
        app = Start.boot();
        // While this stays above 0, every banner request gets a 503.
        AtomicInteger failing = new AtomicInteger(1);
        AtomicInteger requests = serveBanner(failing);
        Start.login("alice", "alice123");
        Start.until(() -> requests.get() > 0, "a banner request");
        int failed;
        // Loops until a 1.5-second window passes with no new request, so attempts in progress are
        // over before the banner is checked.
        do {
            failed = requests.get();
            Thread.sleep(1500);
        } while (requests.get() != failed);
        Start.settle();
        assertFalse(bannerShown());
        // From here on the server succeeds, so only a later retry can show the banner.
        failing.set(0);
        Start.until(this::bannerShown, "the banner after a retry");
        // More requests than before the switch proves the banner came from a retry.
        assertTrue(requests.get() > failed);
    }

    @Test
    public void screenOffAndOnTellTheEngineAndWakingSyncsAgain() throws Exception {
        login();
        // Clears the log so lastParams reflects only what the broadcasts below cause.
        Engine.clearLog();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Start.settle();
        assertTrue(Engine.lastParams("notifyIdle").getBoolean("isIdle"));
        assertTrue(Engine.lastParams("setPublishBlocked").getBoolean("block"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Start.settle();
        // Waking reports not idle with idleMillis 0, compared as exact JSON.
        assertEquals("{\"isIdle\":false,\"idleMillis\":0}", Engine.lastParams("notifyIdle").toString());
        assertFalse(Engine.lastParams("setPublishBlocked").getBoolean("block"));
        // The syncs after waking run asynchronously, so the test waits for both commands.
        Start.until(() -> !Engine.commands("syncContacts").isEmpty() && !Engine.commands("syncHistory").isEmpty(), "syncs");
    }

    @Test
    public void applicationNotificationsAreAnswered() throws Exception {
        login();
        // Login sends user settings with presence, messaging and message encryption all enabled.
        assertEquals("{\"enablePresence\":true,\"enableInstantMsg\":true,\"useInstantMsgEncryption\":true}",
                Engine.lastParams("setUserSettings").getJSONObject("userSettings").toString());
        Start.menu(R.id.menu_settings);
        // FRONT brings the main activity forward from the settings screen.
        FarEnd.event("applicationNotification", new JSONObject().put("notification", "guiPositionChanged").put("value", "FRONT"));
        Start.settle();
        assertTrue(Start.front() instanceof MainActivity);
        Engine.clearLog();
        FarEnd.event("applicationNotification", new JSONObject().put("notification", "guiPositionChanged").put("value", "SIDEWAYS"));
        Start.settle();
        // An unknown position value must not produce engine errors; the error list is the
        // assertion message.
        assertTrue(Engine.errors().toString(), Engine.errors().isEmpty());
    }

    @Test
    public void wifiPolicyAndBackgroundDataWarningsAreMarkedApart() {
        app = Start.boot();
        // The two warning flags are stored separately, so setting one leaves the other unchanged.
        app.setIsWiFiPolicySettingsWarningShowed(true);
        assertFalse(app.isBackgroundDataSettingsWarningShowed());
        app.setIsBackgroundDataSettingsWarningShowed(true);
        app.setIsWiFiPolicySettingsWarningShowed(false);
        assertTrue(app.isBackgroundDataSettingsWarningShowed());
        assertFalse(app.isWiFiPolicySettingsWarningShowed());
    }

    @Test
    public void losingTheAuthenticationLogsOffAndRestartsAtTheLoginScreen() throws Exception {
        app = Start.boot();
        // Auto sign-in is ticked before login so the check below can show it being turned off.
        Start.click(Start.front().findViewById(R.id.checkbox_login_signauto));
        Start.login("alice", "alice123");
        FarEnd.event("authenticationNotification", new JSONObject().put("notification", "authenticationFailed"));
        Start.settle();
        assertEquals(1, Engine.commands("quit").size());
        assertEquals(1, Start.exits);
        SharedPreferences prefs = app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
        // The default is true, so false here proves the auto-login flag was stored as false.
        assertFalse(prefs.getBoolean(app.getString(R.string.key_login_autologin), true));
        // After the restart the login screen shows and no authentication starts on its own.
        app = Start.alarm();
        assertTrue(Start.front() instanceof LoginActivity);
        assertTrue(Engine.commands("performAuthentication").isEmpty());
    }

    @Test
    public void afterAGuestCallTheAppRestartsOnTheGuestTabWithTheError() {
        app = Start.boot();
        Start.realTime();
        LoginActivity login = (LoginActivity) Start.front();
        // The second tab is the guest call tab, whose tag is checked after the restart.
        Start.click(((TabHost) login.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
        ((TextView) login.findViewById(R.id.edittext_guestcall_displayname)).setText("Gina");
        ((TextView) login.findViewById(R.id.edittext_guestcall_calledname)).setText("busy@127.0.0.1");
        // The destination is busy, so the guest call fails.
        Start.click(login.findViewById(R.id.button_guestcall_call));
        Start.until(() -> !Engine.commands("makeCall").isEmpty(), "the guest call");
        // Moving the clock 4000 ms on gives time for the failed guest call to end in one exit.
        Start.advance(4000);
        assertEquals(1, Start.exits);
        // After the restart, the guest tab is selected and shows the busy error and the display
        // name entered before.
        app = Start.alarm();
        login = (LoginActivity) Start.front();
        assertEquals("guest_call", ((TabHost) login.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("The other party is busy.", ((TextView) login.findViewById(R.id.textview_guestcall_error)).getText().toString());
        assertEquals("Gina", ((TextView) login.findViewById(R.id.edittext_guestcall_displayname)).getText().toString());
    }
}
