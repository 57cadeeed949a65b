/*
 * Robolectric tests of the main screen's menu items, and of the About item on the login screen.
 * Most tests log in through login(), pick an item with Start.menu, then read the result back. The
 * dialog helpers read what is shown, toast() reads the latest custom toast, and mail() and
 * viewed() inspect the last intent in Start.outside, the list of intents the app sent out.
 * Engine's settings and state are changed from the far side with FarEnd calls before a menu is
 * opened. viewed() is package-visible because LoginTest reuses it.
 */
package com.mellera.miroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import host.Start;

import miroidnative.Engine;
import miroidnative.FarEnd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Set by login() or directly from Start.boot; the quit test reads the main activity and the
     * system services through it.
     */
    private MiroidApplication app;

    private void login() {
        app = Start.boot();
        Start.login("alice", "alice123");
    }

    /**
     * Throws ClassCastException if the id is not a TextView in that dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // The message is read from the toast's own view by R.id.toastnotification_message. This
        // throws NullPointerException when no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastnotification_message)).getText().toString();
    }

    /** The e-mail the app handed to the chooser. */
    private static Intent mail() {
        // Asserts on the last intent: it must be a chooser wrapping an ACTION_SEND with type
        // message/rfc822. Any other last intent fails the test here.
        Intent chooser = Start.outside.get(Start.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        return mail;
    }

    /** The address of the last ACTION_VIEW the app sent outside (the browser). */
    static String viewed() {
        // Throws IndexOutOfBoundsException when the app has sent nothing out, and fails the test
        // if the last intent is not ACTION_VIEW.
        Intent view = Start.outside.get(Start.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static void press(View v, long millis) {
        // The DOWN event is at time 1000 and the UP at 1000 + millis, both at point (1,1), so
        // millis is the length of the press. For example, press(v, 1500) holds for 1.5 seconds.
        v.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        Start.settle();
    }

    @Test
    public void aboutShowsVersionAndCompanyOnlyOnceTheLicenceIsLoaded() throws Exception {
        app = Start.boot();
        Start.menu(R.id.menu_login_about);
        // Before any licence event, question marks fill the version and build in the About text.
        assertEquals("Video Call\nVersion ?.?.?? (build ????)\nMellera", text(ShadowDialog.getLatestDialog(), R.id.about_text));
        ShadowDialog.getLatestDialog().dismiss();
        Start.login("alice", "alice123");
        // The licence-loaded event arrives after login, and the About text read from the main menu
        // then shows the real version, build and owner.
        FarEnd.event("startupLicenseNotification", new JSONObject().put("notification", "loadSuccessful"));
        Start.settle();
        Start.menu(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Video Call\nVersion 1.0.0 (build 0001)\nExample Co", text(about, R.id.about_text));
        // A 300 ms press must show no toast, while a 1500 ms press shows the connection details as
        // a toast.
        press(about.findViewById(R.id.about_text), 300);
        assertNull(ShadowToast.getLatestToast());
        press(about.findViewById(R.id.about_text), 1500);
        assertEquals("127.0.0.1/REG_NO_TLS/TCP/UDP/v3.0.0", toast());
        // The third-party button opens a second dialog, which then becomes the latest dialog.
        Start.click(about.findViewById(R.id.third_party_licenses_button));
        Dialog licences = ShadowDialog.getLatestDialog();
        assertEquals("Third-party licences", text(licences, R.id.license_title));
        assertTrue(text(licences, R.id.license_text).contains("Apache HttpComponents HttpClient"));
    }

    @Test
    public void accountDetailsShowTheAccountAndCopyAValue() throws Exception {
        login();
        Start.menu(R.id.menu_account);
        Dialog account = ShadowDialog.getLatestDialog();
        assertEquals("alice@127.0.0.1", text(account, R.id.account_detail_title));
        assertEquals("+1 555 0100", text(account, R.id.account_detail_pstn_value));
        assertEquals("1001", text(account, R.id.account_detail_extension_value));
        assertEquals("Connected", text(account, R.id.account_detail_status));
        // The tunnel indicator stays hidden while the endpoint is registered without tunnel mode.
        assertFalse(account.findViewById(R.id.account_detail_tunnel_enabled).isShown());
        // A click on the extension copies it to the clipboard and confirms the copy with a toast.
        Start.click(account.findViewById(R.id.account_detail_extension_value));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: 1001", toast());
        Start.click(account.findViewById(R.id.account_detail_word_wide_pstn_link));
        assertEquals("http://127.0.0.1/pstn-numbers", viewed());
        account.dismiss();

        // Unregistering, then registering again with TUNNEL_MODE_ENABLED, makes the indicator show
        // in the next account dialog.
        FarEnd.endpoint("STATUS_UNREGISTERED", null);
        FarEnd.endpoint("STATUS_REGISTERED", "TUNNEL_MODE_ENABLED");
        Start.settle();
        Start.menu(R.id.menu_account);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.account_detail_tunnel_enabled).isShown());
    }

    @Test
    public void inviteGuestMailsTheGuestLink() throws Exception {
        login();
        Start.menu(R.id.menu_invite_guest);
        Intent mail = mail();
        assertEquals("Alice Example invites you to a video call", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("open this link:\nhttp://127.0.0.1/guest"));
    }

    @Test
    public void inviteUserMailsTheInviteLink() throws Exception {
        login();
        Start.menu(R.id.menu_invite_user);
        Intent mail = mail();
        assertEquals("Alice Example invites you to video calls", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("open this link:\nhttp://127.0.0.1/invite"));
    }

    @Test
    public void inviteUserKeepsDollarsAndBackslashesOfTheName() throws Exception {
        login();
        // Dollar signs and backslashes are the characters a regex replacement string treats
        // specially. The subject must still show them literally.
        FarEnd.coreSettings(new JSONObject().put("sip_displayName", "Alice $1 \\ Co"));
        Start.settle();
        Start.menu(R.id.menu_invite_user);
        assertEquals("Alice $1 \\ Co invites you to video calls", mail().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void passwordAccountAndHelpItemsOpenTheirPages() {
        login();
        Start.menu(R.id.menu_change_pwd);
        assertEquals("http://127.0.0.1/change-password", viewed());
        Start.menu(R.id.menu_manage_account);
        assertEquals("http://127.0.0.1/account", viewed());
        Start.menu(R.id.menu_help);
        assertEquals("http://127.0.0.1/help", viewed());
    }

    @Test
    public void itemsHideWithoutTheirUrls() throws Exception {
        login();
        // All five URL keys are set to empty strings, which must hide the five linked items while
        // About stays visible.
        JSONObject none = new JSONObject();
        for (String url : new String[] {"guestInviteURL", "inviteUserURL", "changePasswordURL", "manageAccountURL", "onlineHelpURL"})
            none.put(url, "");
        FarEnd.coreSettings(none);
        Start.settle();
        for (int id : new int[] {R.id.menu_invite_guest, R.id.menu_invite_user, R.id.menu_change_pwd, R.id.menu_manage_account, R.id.menu_help})
            assertFalse(Start.menuItem(id).isVisible());
        assertTrue(Start.menuItem(R.id.menu_about).isVisible());
    }

    @Test
    public void quitShowsTheQuittingOverlayAndLeaves() {
        login();
        // The dialog count before the quit marks where to start scanning, so only dialogs opened
        // by the quit are checked.
        int shown = ShadowDialog.getShownDialogs().size();
        Start.menu(R.id.menu_quit);
        assertEquals(1, Engine.commands("quit").size());
        boolean overlayShownUntilTheExit = false;
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            overlayShownUntilTheExit |= d instanceof ProgressOverlay && !d.isShowing();
        assertTrue(overlayShownUntilTheExit);
        assertEquals(1, Start.exits);
        assertTrue(app.getMainActivity() == null || app.getMainActivity().isFinishing());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // After the quit no alarm may be left scheduled.
        assertNull(Shadows.shadowOf(am).peekNextScheduledAlarm());
    }
}
