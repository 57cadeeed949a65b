/*
 * Robolectric tests drive the chat tab as a user would: boot, log in as alice, open a chat with
 * the contact whose id is "1" from the contact list's long-press menu, then type, receive and read
 * messages. Each test checks two sides. Commands the app sent are read back with
 * Engine.lastParams. The far side's view comes through FarEnd, and the visible result through
 * Start.screenText. Remote events are injected with FarEnd calls and followed by Start.settle
 * before an assertion reads the screen. The shared app field is set by chatWithBob or Start.boot
 * at the start of each test, so notification() can only be called after one of them.
 */
package com.mellera.miroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.MainActivity;

import host.Start;
import miroidnative.Engine;
import miroidnative.FarEnd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * Null until chatWithBob or Start.boot assigns it; notification() and the restart test read
     * it.
     */
    private MiroidApplication app;

    /** Logs in as alice and opens a chat with Bob from his long-press menu. */
    private ChatsActivity chatWithBob() {
        app = Start.boot();
        Start.login("alice", "alice123");
        ListView list = app.getContactListActivity().getListView();
        // Rows are matched by their JSON "id", not by their label, so Bob's position in the list
        // does not matter; if several rows match, the last one wins.
        int bob = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (((JSONObject) list.getItemAtPosition(i)).optString("id").equals("1"))
                bob = i;
        Start.longPress(list, bob);
        Start.choose("Chat");
        return app.getChatsActivity();
    }

    /** Types the text in the chat's message field and presses Enter. */
    private static void type(ChatsActivity chats, String text) {
        TextView field = chats.findViewById(R.id.chatmessagelist_edittext_message);
        field.setText(text);
        // Down then up is dispatched, the pair a keyboard sends, so the text set above is
        // submitted as one message.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Start.settle();
    }

    private Notification notification() {
        // Reads the notification posted under id 0; it is null when nothing has been posted there,
        // which the notification test relies on while the chat is in front.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void contactMenuOpensTheChat() {
        ChatsActivity chats = chatWithBob();
        // Opening a chat from the contact menu also switches the main tab host to the chats tab.
        assertEquals(MainActivity.TABID_CHATS, app.getMainActivity().getTabHost().getCurrentTabTag());
        assertEquals("bob@127.0.0.1", chats.getCurrentChat().getDialString());
        assertEquals("Chat with Bob Baker...", ((TextView) chats.findViewById(R.id.chatmessagelist_edittext_message)).getHint());
    }

    @Test
    public void enterSendsTheMessage() {
        ChatsActivity chats = chatWithBob();
        type(chats, "hello Bob");
        JSONObject p = Engine.lastParams("sendInstantMsg");
        // The destination is the contact's id form "contact:1", while the chat's dial string is
        // the SIP address.
        assertEquals("contact:1", p.optString("destinationUri"));
        // Together with the next assertion, this requires the message param handed to the engine
        // to differ from the typed text, while FarEnd still reports the typed text.
        assertNotEquals("hello Bob", p.optString("message"));
        assertEquals("hello Bob", FarEnd.messages().get(0).optString("text"));
        assertTrue(Start.screenText().contains("Me: hello Bob"));
        assertFalse(Start.screenText().contains("Not delivered"));
    }

    @Test
    public void messageToAnUnknownPartnerFails() {
        chatWithBob();
        // A message from an address with no contact opens a second chat; position 1 below is taken
        // to be that chat, Bob's being at 0 as the chat-list test shows.
        FarEnd.chat("zed@127.0.0.1", "who is there?");
        Start.settle();
        ChatsActivity chats = app.getChatsActivity();
        Start.click(chats.findViewById(R.id.chatmessagelist_back_button));
        ListView list = chats.findViewById(R.id.chatlist_list);
        // Clicked with a null view: only the position and id reach the list's click handling.
        list.performItemClick(null, 1, 1);
        Start.settle();
        type(chats, "nobody");
        assertTrue(Start.screenText().contains("Not delivered"));
    }

    @Test
    public void receivedMessageNotifiesWhenItsChatIsNotInFront() throws Exception {
        ChatsActivity chats = chatWithBob();
        FarEnd.chat("bob", "hi Alice");
        Start.settle();
        assertTrue(Start.screenText().contains("Bob Baker: hi Alice"));
        // While Bob's chat is in front, the message is shown in it and nothing is posted.
        assertNull(notification());
        // Back to the chat list, so Bob's chat is no longer in front; the next message posts a
        // notification whose content intent reopens that chat.
        Start.click(chats.findViewById(R.id.chatmessagelist_back_button));
        FarEnd.chat("bob", "are you there?");
        Start.settle();
        Notification n = notification();
        assertEquals("are you there?", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        Start.settle();
        assertEquals("bob@127.0.0.1", chats.getCurrentChat().getDialString());
        assertTrue(Start.screenText().contains("are you there?"));
    }

    @Test
    public void serverNotSentTextFlagsTheLastMessage() {
        ChatsActivity chats = chatWithBob();
        type(chats, "one");
        type(chats, "two");
        // Bob sends this server marker text; the screen must flag only the latest own message,
        // "two", and must never show the marker itself.
        FarEnd.chat("bob", "-x-serverMessage-messageNotSent-userNotAvailableForChat");
        Start.settle();
        String screen = Start.screenText();
        // Screen lines are joined with "\n", so the flag is the line right after "Me: two"; the
        // next assertion rules out "one" being flagged.
        assertTrue(screen, screen.contains("Me: two\nNot delivered"));
        assertFalse(screen, screen.contains("one\ntwo") || screen.contains("one\nNot delivered") || screen.contains("serverMessage"));
    }

    @Test
    public void chatListOpensClosesAndKeepsTheOpenChat() {
        ChatsActivity chats = chatWithBob();
        FarEnd.chat("zed@127.0.0.1", "hello");
        Start.click(chats.findViewById(R.id.chatmessagelist_back_button));
        ListView list = chats.findViewById(R.id.chatlist_list);
        // Two chats, Bob's and zed's; zed's row shows the sender "zed" over its last message
        // "hello".
        assertEquals(2, list.getCount());
        assertTrue(Start.screenText().contains("zed\nhello"));
        Start.longPress(list, 1);
        Start.choose("Close chat");
        // Closing zed's chat leaves only Bob's at position 0, which "Open chat" brings back to the
        // front.
        assertEquals(1, list.getCount());
        Start.longPress(list, 0);
        Start.choose("Open chat");
        assertEquals("bob@127.0.0.1", chats.getCurrentChat().getDialString());
        ((TextView) chats.findViewById(R.id.chatmessagelist_edittext_message)).setText("half a thought");

        // Finishing and relaunching through the launcher intent builds a new ChatsActivity; the
        // open chat and the unsent draft must survive that. NEW_TASK is required because
        // startActivity runs on the application context.
        app.getMainActivity().finish();
        Start.settle();
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Start.settle();
        // The chats tab is selected again before the new activity is compared with the old one.
        app.getMainActivity().getTabHost().setCurrentTabByTag(MainActivity.TABID_CHATS);
        Start.settle();
        assertNotSame(chats, app.getChatsActivity());
        chats = app.getChatsActivity();
        assertEquals("bob@127.0.0.1", chats.getCurrentChat().getDialString());
        assertEquals("half a thought", ((TextView) chats.findViewById(R.id.chatmessagelist_edittext_message)).getText().toString());
    }

    @Test
    public void offlinePartnerHidesTheInput() {
        ChatsActivity chats = chatWithBob();
        View input = chats.findViewById(R.id.chatmessagelist_layout_message);
        // NOT_AVAILABLE hides the whole input layout and shows the offline text; AVAILABLE
        // reverses both.
        FarEnd.presence("bob", "NOT_AVAILABLE");
        Start.settle();
        assertEquals(View.GONE, input.getVisibility());
        assertTrue(Start.screenText().contains("This contact is offline."));
        FarEnd.presence("bob", "AVAILABLE");
        Start.settle();
        assertEquals(View.VISIBLE, input.getVisibility());
        assertFalse(Start.screenText().contains("This contact is offline."));
    }

    @Test
    public void participantsKeepTheirAddressAndOnlyTheSameAddressMatches() {
        app = Start.boot();
        // Built right after boot, with no login; sipUri_ keeps the given string with its "sip:"
        // scheme.
        ChatParticipant zed = new ChatParticipant("sip:zed@127.0.0.1");
        assertEquals("sip:zed@127.0.0.1", zed.sipUri_);
        assertFalse(zed.equals(new ChatParticipant("sip:yan@127.0.0.1")));
        // Equality depends on the address: two "sip:" URIs or two "contact:" ids that differ are
        // never equal.
        assertFalse(new ChatParticipant("contact:7").equals(new ChatParticipant("contact:8")));
    }

    @Test
    public void callButtonCallsThePartnerAndDropsTheCall() {
        ChatsActivity chats = chatWithBob();
        ImageButton call = chats.findViewById(R.id.chatmessagelist_imagebutton_call);
        assertTrue(call.isEnabled());
        Start.click(call);
        assertEquals("bob@127.0.0.1", Engine.lastParams("makeCall").optString("dialString"));
        // Waits until the far end reports the call CONNECTED; the string names what is awaited.
        Start.until(() -> FarEnd.line().optString("state").equals("CONNECTED"), "the call");
        // The connected call swaps the button image to the drop drawable while the button stays
        // enabled, so the next click sends dropCall.
        assertEquals(R.drawable.ic_drop, shadowOf(call.getDrawable()).getCreatedFromResId());
        assertTrue(call.isEnabled());
        Start.click(call);
        assertNotNull(Engine.lastParams("dropCall"));
    }
}
