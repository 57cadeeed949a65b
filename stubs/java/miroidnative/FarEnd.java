/*
 * Stand-in for the native engine "miroid-native": the far end, for tests and tries. Each method
 * plays the remote side (the other party of a call, a chat partner, a conference, the registrar,
 * the server) of the engine the app runs now. The action is queued on the engine's thread, like a
 * message from the network: call Engine.awaitIdle() (and run the main looper) before looking at
 * the app. Dial strings may be "user", "user@host", "sip:user@host" or a contact's "contact:<id>".
 */
package miroidnative;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class FarEnd {

    private FarEnd() {
    }

    private static void on(Consumer<Engine> action) {
        Engine e = Engine.current();
        if (e == null)
            throw new IllegalStateException("no engine: the app has not initialized the native side");
        e.post(() -> action.accept(e));
    }

    // ---- calls

    /**
     * How calls to that party are answered from now on: "answer", "busy", "reject", "unreachable",
     * "noanswer" or "ring" (it rings until answer(), reject(), hangUp() or end()). The same applies
     * when the party is invited into a conference.
     */
    public static void answerWith(String dial, String how) {
        on(e -> e.line.answers.put(e.directory.resolve(dial), how));
    }

    /** How calls to every other party are answered from now on (at first the settings file's farEnd.answer). */
    public static void answerAllWith(String how) {
        on(e -> e.line.answer = how);
    }

    /**
     * An incoming call from that dial string (displayName null: the contact's name or the user
     * part); with conferencing, it comes as the caller's conference searching for the user.
     */
    public static void call(String dial, String displayName) {
        on(e -> e.line.incoming(dial, displayName, null));
    }

    public static void call(String dial) {
        call(dial, null);
    }

    /** The remote party of the ringing outgoing call answers. */
    public static void answer() {
        on(e -> e.line.farEnd("answer"));
    }

    /** The remote party of the ringing outgoing call rejects it. */
    public static void reject() {
        on(e -> e.line.farEnd("reject"));
    }

    /** The ringing outgoing call ends as "busy", "reject", "noanswer" or "unreachable". */
    public static void end(String how) {
        on(e -> e.line.farEnd(how));
    }

    /** The remote party hangs up (an incoming call not yet answered becomes a missed call). */
    public static void hangUp() {
        on(e -> e.line.hangUp());
    }

    /** The remote party redirects the outgoing call to another destination. */
    public static void redirect(String destination, String ctx) {
        on(e -> e.line.redirect(destination, ctx));
    }

    /** The remote party starts (true) or stops sending H.239 content. */
    public static void content(boolean on) {
        on(e -> e.line.content(on));
    }

    /** The remote party sends a picture of that size in one colour (ARGB) from now on; 0 × 0: none. */
    public static void picture(int width, int height, int argb) {
        on(e -> Media.set("picture", width, height, argb));
    }

    // ---- chats and presence

    /** A chat message from that dial string or contact:<id>. */
    public static void chat(String from, String text) {
        on(e -> {
            try {
                e.line.receiveMessage(from, text);
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
    }

    /** A contact's presence changes: "AVAILABLE", "NOT_AVAILABLE" or "UNKNOWN" (who: id or dial string). */
    public static void presence(String who, String status) {
        on(e -> e.directory.presence(who, status, null));
    }

    /** A contact becomes idle or active again. */
    public static void idle(String who, boolean idle) {
        on(e -> {
            JSONObject c = e.directory.byParty(who);
            e.directory.presence(who, c == null ? "UNKNOWN" : c.optString("presenceStatus"), idle);
        });
    }

    // ---- conferences

    /** Someone joins the conference of the call (or a participant it rings answers). */
    public static void joins(String dial) {
        on(e -> e.line.joins(dial));
    }

    /** A participant (dial string or participant id) leaves the conference of the call, with that terminationReason. */
    public static void leaves(String who, String terminationReason) {
        on(e -> e.line.leaves(who, terminationReason, null));
    }

    /** Another conference calls the user during a connected call (conferenceSelfParticipantSearching "started"). */
    public static void conferenceInvite(String name, String... participants) {
        on(e -> e.line.invite(name, participants));
    }

    /** That conference stops calling the user ("completed"). */
    public static void conferenceInviteEnds() {
        on(e -> e.line.searching("completed"));
    }

    /** The user has joined that meeting on another device (its conference shows for a takeover). */
    public static void joinedOnOtherDevice(String meetingDial) {
        on(e -> e.line.elsewhere(meetingDial));
    }

    // ---- registrar and server

    /** An endpointNotification ("STATUS_UNREGISTERED", "STATUS_REGISTERED", ...; subtype may be null). */
    public static void endpoint(String type, String subtype) {
        on(e -> e.endpoint(type, subtype));
    }

    /**
     * The server changes the user's core settings (a JSONObject.NULL value removes the key); once
     * logged in, the engine tells the app with coreSettingsNotification "updated".
     */
    public static void coreSettings(JSONObject changes) {
        on(e -> {
            for (java.util.Iterator<String> i = changes.keys(); i.hasNext(); ) {
                String k = i.next();
                if (changes.opt(k) == JSONObject.NULL)
                    e.core.remove(k);
                else
                    Engine.put(e.core, k, changes.opt(k));
            }
            if (e.account != null)
                e.event("coreSettingsNotification", Engine.o("notification", "updated"));
        });
    }

    public static void systemError(String error) {
        event("systemError", Engine.o("error", error, "model", android.os.Build.MODEL));
    }

    public static void systemWarning(String warning) {
        event("systemWarning", Engine.o("warning", warning, "model", android.os.Build.MODEL));
    }

    public static void provisioningError(String error) {
        event("provisioningError", Engine.o("error", error));
    }

    /** Any event, as the engine would send it: {"event": name, "details": details}. */
    public static void event(String name, JSONObject details) {
        on(e -> e.event(name, details));
    }

    // ---- what the far end received (read after Engine.awaitIdle())

    /** The DTMF digits sent during the current or last call. */
    public static String dtmf() {
        Engine e = Engine.current();
        return e == null ? "" : e.line.dtmf.toString();
    }

    /** The FECC actions sent during the current or last call ("<action> pressed" / "<action> released"). */
    public static List<String> fecc() {
        Engine e = Engine.current();
        return e == null ? new ArrayList<>() : new ArrayList<>(e.line.fecc);
    }

    /** The chat messages the user sent: {"to": party, "text", "delivered"}. */
    public static List<JSONObject> messages() {
        Engine e = Engine.current();
        return e == null ? new ArrayList<>() : new ArrayList<>(e.line.messages);
    }

    /** The line as the engine sees it: {"state": FREE|DIALTONE|REMOTE_RINGING|INCOMING|CONNECTED|DISCONNECTED, ...}. */
    public static JSONObject line() {
        Engine e = Engine.current();
        return e == null ? new JSONObject() : e.line.describe();
    }
}
