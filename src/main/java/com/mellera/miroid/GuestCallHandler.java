/*
 * Holds guest-call state and builds guest invitation e-mails. The guest display name and last dial
 * string persist in shared preferences, are trimmed on read and are written synchronously with
 * commit. The guest-login flag and the signaling display name live only in memory. inviteGuest
 * builds the subject and the body in English alone, or in the localized language plus English,
 * depending on device language and translation. It fills in the invite URL and the current user's
 * name and hands both texts to an e-mail intent.
 */
package com.mellera.miroid;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellera.android.utils.Intents;
import com.mellera.miroid.ui.SettingsActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class GuestCallHandler {
    private MiroidApplication app_;
    private boolean isGuestLogin_;
    /**
     * Starts as an empty string rather than null.
     */
    private String signalingGuestDisplayName_ = "";

    public GuestCallHandler(MiroidApplication app) {
        this.app_ = app;
    }

    public String getSignalingGuestDisplayName(){
        return this.signalingGuestDisplayName_;
    }

    public void setSignalingGuestDisplayName(String signalingGuestDisplayName){
        this.signalingGuestDisplayName_ = signalingGuestDisplayName;
    }

    public String getGuestDisplayName() {
        // Returns "" when nothing is stored; surrounding whitespace is removed on read, not on
        // write.
        SharedPreferences prefs = this.app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
        String displayName = prefs.getString(this.app_.getString(R.string.key_guest_displayname), "").trim();
        return displayName;
    }

    public void setGuestDisplayName(String displayName) {
        SharedPreferences prefs = this.app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.app_.getString(R.string.key_guest_displayname), displayName);
        // commit writes synchronously, so a read right after this sees the new value.
        editor.commit();
    }

    public String getLastGuestDialString() {
        SharedPreferences prefs = this.app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
        String guestDialString = prefs.getString(this.app_.getString(R.string.key_guest_dialstring), "").trim();
        return guestDialString;
    }

    public void setLastGuestDialString(String guestDialString) {
        SharedPreferences prefs = this.app_.getSharedPreferences(SettingsActivity.getConfigureName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.app_.getString(R.string.key_guest_dialstring), guestDialString);
        editor.commit();
    }

    /**
     * True when the quit reason recorded by the application for the previous run was
     * GUEST_CALL_TERMINATED.
     */
    public boolean lastRestartWasAfterGuestCall() {
        return this.app_.getLastQuitReason().equals("GUEST_CALL_TERMINATED");
    }

    /**
     * Gives the previous run's error message only when that run ended because a guest call
     * terminated, and "" otherwise.
     */
    public String lastRestartErrorMsg() {
        return this.app_.getLastQuitReason().equals("GUEST_CALL_TERMINATED") ? this.app_.getLastErrorMsg() : "";
    }

    public void setGuestLogin(boolean isGuestLogin) {
        this.isGuestLogin_ = isGuestLogin;
    }

    public boolean isGuestLogin() {
        return this.isGuestLogin_;
    }

    /**
     * Empty when core settings lack guestInviteURL; the URL tag is then left in the text verbatim,
     * because substStringTagsInString skips empty values.
     */
    public String getGuestInviteURL() {
        return this.app_.getCoreSettings().optString("guestInviteURL", "");
    }

    public String createInviteGuestEMailText() {
        String mailText;
    
        // Devices set to English get only the English text. Others get the localized text followed
        // by a separator and the English text, unless the translation is identical to the English.
        String defaultLang = Locale.getDefault().getLanguage();
        boolean isEnglish = defaultLang.equals("en");
        if (isEnglish) {
            String englishText = this.app_.getString(R.string.guest_invite_email_html_text_always_en);
            mailText = englishText; //You should see only English
        }
        else {
            String localizedText = this.app_.getString(R.string.guest_invite_email_html_text);
            String englishText = this.app_.getString(R.string.guest_invite_email_html_text_always_en);
            if (englishText.equals(localizedText)) {
                mailText = englishText; //You should see only English
            }
            else {
                mailText = localizedText + "\n\n---\n\n" + englishText; //You should see English AND localized
            }
        }
        
        Map<String, String> tagsValues = new HashMap<String, String>();
        tagsValues.clear();
        tagsValues.put("[GUEST_INVITE_URL_HREF]", getGuestInviteURL());
        // Both tags are replaced wherever they occur in the text.
        tagsValues.put("[CURRENT_USER]", this.app_.getCurrentUserDisplayName());

        String outputString = substStringTagsInString(tagsValues, mailText);
        return outputString;
    }

    public String createInviteGuestSubjectText() {
        String mailSubjectText;
        
        String defaultLang = Locale.getDefault().getLanguage();
        boolean isEnglish = defaultLang.equals("en");
        if (isEnglish) {
            String englishText = this.app_.getString(R.string.guest_invite_email_subject_text_always_en);
            mailSubjectText = englishText; //You should see only English
        }
        else {
            String localizedText = this.app_.getString(R.string.guest_invite_email_subject_text);
            String englishText = this.app_.getString(R.string.guest_invite_email_subject_text_always_en);
            if (englishText.equals(localizedText)) {
                mailSubjectText = englishText; //You should see only English
            }
            else {
                // The subject joins the two versions with " / " instead of the body's separator
                // block.
                mailSubjectText = localizedText + " / " + englishText; //You should see English AND localized
            }
        }

        Map<String, String> tagsValues = new HashMap<String, String>();
        tagsValues.clear();
        tagsValues.put("[GUEST_INVITE_URL_HREF]", getGuestInviteURL());
        tagsValues.put("[CURRENT_USER]", this.app_.getCurrentUserDisplayName());

        String outputString = substStringTagsInString(tagsValues, mailSubjectText);
        return outputString;
    }

    /**
     * Replaces every literal occurrence of each key with its value, one tag at a time in map
     * iteration order. Entries with a null or empty key or value are skipped, so their tags stay
     * in the text. Example: {"[CURRENT_USER]" -> "Sam"} turns "From [CURRENT_USER]" into "From
     * Sam". Because the passes run in sequence, a value that contains another tag may be
     * substituted too, depending on HashMap order.
     */
    public String substStringTagsInString (Map<String, String> tagsValues, String originalString) {
        String sKey, sValue;
        String outputString = originalString;
        
        Iterator<Map.Entry<String, String>> it = tagsValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
	    
            //tag key
            sKey = pairs.getKey();
                    
            //tag value
            sValue = pairs.getValue();
                    
            if (sKey == null || sKey.length() <= 0 || sValue == null || sValue.length() <= 0)
                continue;
                    
            //Here we make the substitution:
            outputString = outputString.replace(sKey, sValue);
        }

        return outputString;
    }

    /**
     * The subject and body are built on each call, so they reflect the current locale, core
     * settings and user name.
     */
    public void inviteGuest(Context ctx) {
        String subject_text = createInviteGuestSubjectText();
        String invitation_email_text = createInviteGuestEMailText();
        Intents.sendEmail(ctx, subject_text, invitation_email_text);
    }
}
