/*
 * Robolectric tests that drive the login screen and check where each path lands: the activity in
 * front, the application status, and the commands and parameters logged by Engine under each
 * command name. Each test begins with Start.boot, which returns the MiroidApplication. The test
 * then acts through Start's helpers (login, click, menu, choose) or through the views directly,
 * and asserts on Start.front(), the Engine log and the stored preferences. Licence notifications
 * are fed in with app.onEvent, and quitting is observed through Start.exits. The link test reads
 * opened addresses with MainMenuTest.viewed().
 */
package com.mellera.miroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.softphone.core.InCallTest;
import com.mellera.softphone.core.VideoActivity;

import host.Start;
import miroidnative.Engine;
import miroidnative.FarEnd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void startReachesTheLoginScreen() {
        // No credentials are stored, so the boot must stop at the login screen, and the empty
        // performAuthentication list shows that no login was tried on the app's own.
        Start.boot();
        assertTrue(Start.front() instanceof LoginActivity);
        assertTrue(Engine.commands("performAuthentication").isEmpty());
    }

    @Test
    public void goodPasswordReachesTheMainScreen() throws Exception {
        MiroidApplication app = Start.boot();
        Start.login("alice", "alice123");
        assertTrue(Start.front() instanceof MainActivity);
        assertEquals(MiroidApplication.Status.INITIALIZATION_SUCCESSFUL, app.getStatus());
        TabHost tabs = ((MainActivity) Start.front()).getTabHost();
        // After a good login the main screen must carry five tabs, and the search tab button must
        // be usable at once.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(Start.front().findViewById(R.id.button_tab_search).isEnabled());
        // the engine got the password encrypted, not in clear
        JSONObject auth = Engine.lastParams("performAuthentication");
        assertEquals("alice", auth.getString("username"));
        // This checks only that the clear password is not a substring of encPasswd; the encoding
        // itself is not examined.
        assertFalse(auth.getString("encPasswd").contains("alice123"));
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        MiroidApplication app = (MiroidApplication) RuntimeEnvironment.getApplication();
        // The preferences are written and committed before Start.boot, so the boot already finds
        // autologin on with a username and password. commit() writes synchronously, so nothing is
        // pending when the app reads them.
        app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.key_login_autologin), true)
                .putString(app.getString(R.string.key_login_username), "alice")
                .putString(app.getString(R.string.key_login_password), "alice123").commit();
        Start.boot();
        assertEquals(MiroidApplication.Status.INITIALIZATION_SUCCESSFUL, app.getStatus());
        assertTrue(Start.front() instanceof MainActivity);
    }

    @Test
    public void aRememberedPasswordIsOfferedAfterARestart() {
        Start.boot();
        ((CheckBox) Start.front().findViewById(R.id.checkbox_login_remember_password)).setChecked(true);
        Start.login("alice", "alice123");
        assertTrue(Start.front() instanceof MainActivity);
        Start.boot();
        LoginActivity login = (LoginActivity) Start.front();
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox_login_remember_password)).isChecked());
        assertEquals("alice123", ((TextView) login.findViewById(R.id.edittext_login_password)).getText().toString());
        // No field is typed after the restart, so reaching MainActivity proves the prefilled
        // password is the one used.
        Start.click(login.findViewById(R.id.button_login_login));
        assertTrue(Start.front() instanceof MainActivity);
    }

    @Test
    public void wrongPasswordShowsTheError() {
        Start.boot();
        // A rejected password keeps LoginActivity in front, and the error view must be both
        // visible and non-empty.
        Start.login("alice", "wrong");
        assertTrue(Start.front() instanceof LoginActivity);
        TextView error = Start.front().findViewById(R.id.textview_login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().length() > 0);
    }

    @Test
    public void guestLoginPlacesItsCall() throws Exception {
        Start.boot();
        // The guest call's steps are awaited with Start.until, whose second argument labels the
        // condition being waited for.
        Start.realTime();
        LoginActivity login = (LoginActivity) Start.front();
        // Tab index 1 holds the guest-call fields that are filled in next.
        login.getTabHost().setCurrentTab(1);
        ((TextView) login.findViewById(R.id.edittext_guestcall_displayname)).setText("Gus");
        ((TextView) login.findViewById(R.id.edittext_guestcall_calledname)).setText("bob@localhost");
        Start.click(login.findViewById(R.id.button_guestcall_call));
        Start.until(() -> !Engine.commands("makeCall").isEmpty(), "the guest call");
        // A guest authenticates under a generated username that starts with "__guest__", and the
        // dialled name is passed unchanged as dialString.
        assertTrue(Engine.lastParams("performAuthentication").getString("username").startsWith("__guest__"));
        assertEquals("bob@localhost", Engine.lastParams("makeCall").getString("dialString"));
        // The test waits until FarEnd reports its line CONNECTED before it looks at the main
        // screen.
        Start.until(() -> FarEnd.line().optString("state").equals("CONNECTED"), "the answer");
        // the call shows on the View tab; a tap on its full screen brings back the bar and the tabs
        MainActivity main = (MainActivity) Start.front();
        assertEquals(MainActivity.TABID_VIEW, main.getTabHost().getCurrentTabTag());
        VideoActivity video = (VideoActivity) main.getLocalActivityManager().getActivity(MainActivity.TABID_VIEW);
        InCallTest.fullscreen(video, false);
        assertTrue(main.getActionBar().isShowing());
        assertEquals(View.VISIBLE, main.getTabHost().getTabWidget().getVisibility());
    }

    @Test
    public void licenceLoadedAsksForAppInfoAndTranslations() throws Exception {
        MiroidApplication app = Start.boot();
        // The log is cleared after boot, so the counts below include only the commands sent in
        // reaction to the licence event: exactly one getAppInfo and one getLicenseInfo.
        Engine.clearLog();
        app.onEvent("startupLicenseNotification", licence("loadSuccessful"));
        Start.settle();
        assertEquals(1, Engine.commands("getAppInfo").size());
        assertEquals(1, Engine.commands("getLicenseInfo").size());
        assertTrue(Engine.lastParams("setCoreTranslations").getJSONObject("translations").has("INCALL_MENU_DROP"));
        // A loaded licence must not make the app exit.
        assertEquals(0, Start.exits);
    }

    @Test
    public void anyOtherLicenceNotificationQuits() {
        MiroidApplication app = Start.boot();
        // "expired" stands for any notification other than loadSuccessful. It must lead to one
        // quit command and an exit, with no getAppInfo request.
        app.onEvent("startupLicenseNotification", licence("expired"));
        Start.until(() -> Start.exits > 0, "the exit");
        assertEquals(1, Engine.commands("quit").size());
        assertTrue(Engine.commands("getAppInfo").isEmpty());
    }

    @Test
    public void linksOpenTheServersPagesOnceItNamesThem() {
        Start.boot();
        Activity login = Start.front();
        View forgot = login.findViewById(R.id.link_login_forgot_password);
        View help = login.findViewById(R.id.link_login_online_help);
        // The forgot-password and help links stay hidden until a login attempt has been answered.
        // The sign-up link is visible from the start.
        assertEquals(View.GONE, forgot.getVisibility());
        assertEquals(View.GONE, help.getVisibility());
        View signUp = login.findViewById(R.id.link_login_need_account);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        Start.click(signUp);
        assertEquals("http://127.0.0.1/signup", MainMenuTest.viewed());
        // A failed login is enough to make both hidden links appear, and each then opens its own
        // page.
        Start.login("alice", "wrong");
        assertEquals(View.VISIBLE, forgot.getVisibility());
        Start.click(forgot);
        assertEquals("http://127.0.0.1/password-recovery", MainMenuTest.viewed());
        assertEquals(View.VISIBLE, help.getVisibility());
        Start.click(help);
        assertEquals("http://127.0.0.1/login-help", MainMenuTest.viewed());
    }

    @Test
    public void usernameKeyboardSwitchesByItsLongPressMenuAndTheActionHidesIt() {
        Start.boot();
        EditText username = Start.front().findViewById(R.id.edittext_login_username);
        // A long press opens the username field's menu, and Start.choose picks the entry whose
        // text matches the given string resource. The input type then switches between
        // TYPE_CLASS_NUMBER and TYPE_CLASS_TEXT.
        username.performLongClick();
        Start.settle();
        Start.choose(Start.front().getString(R.string.login_username_menu_use_numeric_keyboard));
        assertEquals(InputType.TYPE_CLASS_NUMBER, username.getInputType());
        username.performLongClick();
        Start.settle();
        Start.choose(Start.front().getString(R.string.login_username_menu_use_alphanumeric_keyboard));
        assertEquals(InputType.TYPE_CLASS_TEXT, username.getInputType());
        // the keyboard's action hides it and does not log in
        EditText password = Start.front().findViewById(R.id.edittext_login_password);
        InputMethodManager keyboard = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(password, 0);
        // The keyboard is shown first so that its disappearance can be seen through the shadow
        // InputMethodManager.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(Engine.commands("performAuthentication").isEmpty());
    }

    @Test
    public void quitFromTheMenuOrBackLeaves() {
        // The same checks run twice, once through the menu's quit item and once through the back
        // key. Each pass boots again, and the second pass still expects exactly one quit, so each
        // boot must begin a new Engine log.
        for (boolean back : new boolean[] {false, true}) {
            MiroidApplication app = Start.boot();
            Activity login = Start.front();
            if (back)
                login.onBackPressed();
            else
                Start.menu(R.id.menu_login_quit);
            Start.until(() -> Start.exits > 0, "the exit");
            assertTrue(login.isFinishing());
            assertEquals(1, Engine.commands("quit").size());
            // Both ways of leaving store USER_QUIT under the quit-reason key.
            assertEquals("USER_QUIT", app.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE)
                    .getString(app.getString(R.string.key_quit_reason), null));
        }
    }

    /**
     * Builds the raw event JSON, for example licence("expired") gives
     * {"event":"startupLicenseNotification","details":{"notification":"expired"}}. The argument is
     * pasted in without escaping, so it must hold no quote or backslash.
     */
    private static String licence(String notification) {
        return "{\"event\":\"startupLicenseNotification\",\"details\":{\"notification\":\"" + notification + "\"}}";
    }
}
