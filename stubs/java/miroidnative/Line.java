/*
 * Stand-in for the native engine "miroid-native": its line 0. It keeps the call (outgoing or
 * incoming, its states and media), the conferences (every connected call is one when
 * cssAPIversion_conferencing >= 2; a meeting's conference lives on between calls), a conference
 * that invites the user during a call (with conferencing, an incoming call comes as one), and the
 * chats, and answers makeCall, answerCall, dropCall, setCallOnHold, getLineInfo, the in-call
 * commands, sendInstantMsg and the four conference commands with callNotification and the other
 * events. The far end (FarEnd) plays the remote side: how each party answers comes from the
 * settings file's "farEnd" and from FarEnd.answerWith; a called party lets it ring a moment (until
 * the host has let the app take in the ringing, Engine.momentPassed) before it acts.
 */
package miroidnative;

import static miroidnative.Engine.o;
import static miroidnative.Engine.ok;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Line {

    private static final String[] MEDIA = {"AUDIO_RX", "AUDIO_TX", "VIDEO_RX", "VIDEO_TX", "DATA_RX", "DATA_TX"};

    /** The call on the line. */
    static final class Call {
        String party, display, state;
        final boolean incoming;
        final long start = System.currentTimeMillis();
        boolean answered, onHold, contentRx;
        JSONObject meeting, conf;

        Call(String party, String display, boolean incoming) {
            this.party = party;
            this.display = display;
            this.incoming = incoming;
            state = incoming ? "INCOMING" : "DIALTONE";
        }
    }

    private final Engine engine;
    private final Directory dir;
    Call call;
    private JSONObject invite;
    private final Map<String, JSONObject> rooms = new HashMap<>();
    private final Set<String> shown = new HashSet<>();
    final Map<String, String> answers = new HashMap<>();
    String answer;
    private final boolean escalation;
    private boolean micMuted, privacy;
    private int lastConf, lastPart;
    final StringBuilder dtmf = new StringBuilder();
    final List<String> fecc = Collections.synchronizedList(new ArrayList<>());
    final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    Line(Engine engine) {
        this.engine = engine;
        dir = engine.directory;
        JSONObject far = Engine.copy(engine.data.optJSONObject("farEnd"));
        answer = far.optString("answer", "answer");
        escalation = far.optBoolean("callEscalation");
        JSONObject a = Engine.copy(far.optJSONObject("answers"));
        for (java.util.Iterator<String> i = a.keys(); i.hasNext(); ) {
            String k = i.next();
            answers.put(dir.resolve(k), a.optString(k));
        }
        JSONArray d = engine.data.optJSONArray("directory");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONArray people = d.optJSONObject(i).optJSONArray("attendees");
            JSONObject meeting = dir.get(d.optJSONObject(i).optString("id"));
            if (people != null && meeting != null) {
                meeting.remove("attendees");
                JSONObject room = room(meeting);
                for (int j = 0; j < people.length(); j++)
                    add(room, person(people.optString(j), "CONNECTED"));
                Engine.put(meeting, "participantsCount", people.length());
            }
        }
    }

    JSONObject handle(String name, JSONObject p) {
        boolean connected = call != null && call.state.equals("CONNECTED");
        switch (name) {
            case "makeCall": return makeCall(p.optString("dialString"));
            case "answerCall":
                if (call == null || !call.state.equals("INCOMING"))
                    return ok(false);
                searching("completed");
                connect();
                return ok(true);
            case "dropCall":
                if (call == null || call.state.equals("DISCONNECTED"))
                    return ok(false);
                end("DISCONNECTED_LOCAL");
                return ok(true);
            case "setCallOnHold": return ok(connected && hold(p.optBoolean("onHold")));
            case "getLineInfo": return describe();
            case "sendDTMF":
                if (connected)
                    dtmf.append(p.optString("dtmf"));
                return ok(connected);
            case "sendFECC":
                if (connected)
                    fecc.add(p.optString("action") + (p.optBoolean("active") ? " pressed" : " released"));
                return ok(connected);
            case "requestVideoFormat":
                Media.set("requestedVideoFormat", p.optInt("requestedWidth"), p.optInt("requestedHeight"));
                return ok(call != null);
            case "showH239Stream":
                if (!connected || !call.contentRx)
                    return ok(false);
                boolean show = p.optBoolean("show");
                engine.event("h239StreamNotification", o("isH239Shown", show));
                callEvent(show ? "VIDEO_H239_SHOWN" : "VIDEO_H239_HIDDEN", null);
                return ok(true);
            case "setMicMuted":
                micMuted = p.optBoolean("micMuted");
                engine.event("micMutedNotification", o("micMuted", micMuted));
                return ok(true);
            case "setCameraPrivacyMode":
                privacy = p.optBoolean("privacyMode");
                engine.event("cameraPrivacyModeNotification", o("privacyMode", privacy));
                Media.camera(connected && !privacy && !call.onHold);
                return ok(true);
            case "sendInstantMsg": return sendMessage(p);
            case "conferenceAddParticipant": return o("resCode", addParticipant(p.optString("conferenceId"), p.optString("dialstring")));
            case "conferenceRemoveParticipant": return o("resCode", removeParticipant(p.optString("conferenceId"), p.optString("participantId")));
            case "conferenceMergeWithActive": return o("resCode", merge(p.optString("conferenceId")));
            case "conferenceMigrateFromActive": return o("resCode", migrate(p.optString("conferenceId")));
            default: return null;
        }
    }

    JSONObject describe() {
        return o("lineNum", 0, "state", call == null ? "FREE" : call.state, "remoteParty", call == null ? "" : call.party,
                "remoteDisplayName", call == null ? "" : call.display, "incoming", call != null && call.incoming,
                "onHold", call != null && call.onHold, "micMuted", micMuted, "privacyMode", privacy);
    }

    /** Forgets the call without events (quit). */
    void reset() {
        if (call != null && call.state.equals("CONNECTED"))
            Media.call(false);
        call = null;
        invite = null;
    }

    boolean inMeeting(String meetingId) {
        return call != null && call.meeting != null && call.meeting.optString("id").equals(meetingId);
    }

    String answerOf(String party) {
        return answers.getOrDefault(party, answer);
    }

    // ---- the call

    private JSONObject makeCall(String dial) {
        String party = dir.resolve(dial);
        if (!engine.registered || call != null || party.isEmpty())
            return o("returnValue", false, "error", party.isEmpty() ? "WrongParameter" : call != null ? "LineBusy" : "NotRegistered");
        JSONObject c = dir.byParty(party);
        Call me = call = new Call(party, c != null ? Directory.displayName(c) : party.replaceFirst("@.*", ""), false);
        if (c != null && c.optString("contactType").equals("MEETING"))
            me.meeting = c;
        int max = me.meeting == null ? 0 : me.meeting.optInt("maxParticipants");
        // the user's own entry from another device gives its place to this one (a takeover)
        int in = me.meeting == null ? 0 : connected(room(me.meeting)) - (findSelf(room(me.meeting), false) != null ? 1 : 0);
        String how = me.meeting == null ? answerOf(party) : max > 0 && in >= max ? "reject" : "answer";
        dtmf.setLength(0);
        fecc.clear();
        callEvent("STATE_DIALTONE", null);
        engine.steps(() -> {
            if (call != me)
                return;
            if (how.equals("unreachable") || how.equals("busy"))
                end(how.equals("busy") ? "DISCONNECTED_BUSY" : "DISCONNECTED_UNREACHABLE");
            else {
                callEvent("STATE_REMOTE_RINGING", null);
                // the remote party lets it ring a moment before it acts
                engine.inAMoment(() -> {
                    if (call == me && me.state.equals("REMOTE_RINGING"))
                        farEnd(how);
                });
            }
        });
        return ok(true);
    }

    /** The far end acts on the call: "answer", "reject", "noanswer", "busy", "unreachable"; "ring" does nothing. */
    boolean farEnd(String how) {
        if (call == null || call.incoming || !(call.state.equals("REMOTE_RINGING") || call.state.equals("DIALTONE")))
            return false;
        switch (how) {
            case "answer": connect(); break;
            case "reject": end("DISCONNECTED_REJECT"); break;
            case "noanswer": end("DISCONNECTED_UNANSWERED"); break;
            case "busy": end("DISCONNECTED_BUSY"); break;
            case "unreachable": end("DISCONNECTED_UNREACHABLE"); break;
            default: return how.equals("ring");
        }
        return true;
    }

    /** An incoming call from the far end; a busy line or an unregistered endpoint leaves a missed call. */
    boolean incoming(String dial, String display, JSONObject info) {
        String party = dir.resolve(dial);
        JSONObject c = dir.byParty(party);
        String name = display != null ? display : c != null ? Directory.displayName(c) : party.replaceFirst("@.*", "");
        if (call != null || !engine.registered) {
            dir.addHistory(party, name, "missed", System.currentTimeMillis());
            return false;
        }
        call = new Call(party, name, true);
        dtmf.setLength(0);
        fecc.clear();
        if (engine.core.optInt("cssAPIversion_conferencing", -1) >= 2) {
            // with conferencing, the call comes as a conference of the caller searching for the user
            invite = conference(name, party, escalation);
            add(invite, self(true, "SEARCHING"));
            JSONObject caller = person(party, "CONNECTED");
            Engine.put(caller, "displayName", name);
            add(invite, caller);
            searching("started");
        }
        JSONObject rpi = o("id", party, "alias", name);
        Engine.merge(rpi, info);
        callEvent("STATE_INCOMING", null, "remotePartyInfo", rpi);
        return true;
    }

    private void connect() {
        call.state = "CONNECTED";
        call.answered = true;
        callEvent("STATE_CONNECTED", null);
        micMuted = engine.core.optBoolean("micDefaultMutedOnCall");
        engine.event("micMutedNotification", o("micMuted", micMuted));
        media("");
        Media.call(true);
        Media.camera(!privacy);
        if (engine.core.optInt("cssAPIversion_conferencing", -1) >= 2)
            joinConference();
    }

    private void media(String suffix) {
        boolean data = engine.core.optBoolean("useH224", engine.core.optBoolean("enableH224"));
        for (String m : MEDIA)
            if (data || !m.startsWith("DATA"))
                callEvent(m + suffix, null);
    }

    private boolean hold(boolean on) {
        if (call.onHold != on) {
            call.onHold = on;
            media(on ? "_END" : "");
            Media.call(!on);
            Media.camera(!on && !privacy);
        }
        return true;
    }

    /** The call ends: STATE_DISCONNECTED with the subtype, its history entry, then STATE_TERMINATED. */
    void end(String subtype) {
        Call c = call;
        if (c.state.equals("CONNECTED")) {
            if (c.contentRx)
                callEvent("VIDEO_H239_RX_END", null);
            if (!c.onHold)
                media("_END");
            Media.call(false);
            Media.camera(false);
        }
        c.state = "DISCONNECTED";
        callEvent("STATE_DISCONNECTED", subtype);
        leaveConference(c);
        dir.addHistory(c.party, c.display, c.incoming ? (c.answered ? "incoming" : "missed") : "outgoing", c.start);
        engine.steps(() -> {
            if (call == c)
                call = null;
            callEvent("STATE_TERMINATED", subtype.equals("REDIRECTING") ? "REDIRECTED" : null);
        });
    }

    /** The far end hangs up. */
    boolean hangUp() {
        if (call == null || call.state.equals("DISCONNECTED"))
            return false;
        end("DISCONNECTED_NORMAL");
        return true;
    }

    /** The far end redirects the outgoing call: onRedirectRequest, then the call ends REDIRECTING / REDIRECTED. */
    boolean redirect(String destination, String ctx) {
        if (call == null || call.incoming || call.state.equals("DISCONNECTED"))
            return false;
        engine.event("onRedirectRequest", o("destination", destination, "ctx", ctx));
        end("REDIRECTING");
        return true;
    }

    /** The far end sends H.239 content (or stops). */
    boolean content(boolean on) {
        if (call == null || !call.state.equals("CONNECTED") || call.contentRx == on)
            return false;
        call.contentRx = on;
        callEvent(on ? "VIDEO_H239_RX" : "VIDEO_H239_RX_END", null);
        return true;
    }

    /** A callNotification; a STATE_ type also becomes the call's state. */
    void callEvent(String type, String subtype, Object... more) {
        if (call != null && type.startsWith("STATE_") && !type.equals("STATE_TERMINATED"))
            call.state = type.substring(6);
        JSONObject d = o("lineNum", 0, "type", type);
        if (subtype != null)
            Engine.put(d, "subtype", subtype);
        for (int i = 0; i < more.length; i += 2)
            Engine.put(d, (String) more[i], more[i + 1]);
        engine.event("callNotification", d);
    }

    // ---- chats

    private JSONObject sendMessage(JSONObject p) {
        String text = Natives.sessionDecrypt(p.optString("message"));
        if (text == null)
            return o("returnValue", false, "error", "WrongParameter", "paramName", "message");
        String to = p.optString("destinationUri");
        JSONObject c = dir.byParty(to);
        boolean delivered = engine.account != null && engine.core.optBoolean("enableInstantMsg") && c != null
                && c.optBoolean("supportsInstantMsg") && c.optString("presenceStatus").equals("AVAILABLE");
        messages.add(o("to", c != null ? c.optString("sip_id") : dir.resolve(to), "text", text, "delivered", delivered));
        return ok(delivered);
    }

    /** A chat message from the far end: from is a dial string or "contact:<id>". */
    void receiveMessage(String from, String text) throws Exception {
        JSONObject c = dir.byParty(from);
        String party = c != null ? c.optString("sip_id") : dir.resolve(from);
        String name = c != null ? Directory.displayName(c) : party.replaceFirst("@.*", "");
        engine.event("onInstantMsgReceived", o("contentType", "text/plain; charset=UTF-8",
                "sourceUri", c != null ? "contact:" + c.optString("id") : "\"" + URLEncoder.encode(name, "UTF-8") + "\" <sip:" + party + ">",
                "destinationUri", "contact:self", "sourceDisplayName", name, "destinationDisplayName", engine.displayName(),
                "message", Natives.sessionEncrypt(text)));
    }

    // ---- conferences

    private JSONObject room(JSONObject meeting) {
        JSONObject room = rooms.get(meeting.optString("id"));
        if (room == null) {
            rooms.put(meeting.optString("id"), room = conference(Directory.displayName(meeting), meeting.optString("sip_id"),
                    meeting.optBoolean("callEscalationEnabled", true)));
            Engine.put(room, "extension", meeting.optString("extension"));
            Engine.put(room, "isPublicRoom", meeting.optBoolean("isPublicRoom", false));
        }
        return room;
    }

    private JSONObject conference(String name, String dial, boolean escalation) {
        return o("id", "conf-" + ++lastConf, "name", name, "dialstring", dial, "isActive", false, "kickEnabled", true,
                "callEscalationEnabled", escalation, "isPublicRoom", false, "participants", new JSONArray());
    }

    private JSONObject person(String dial, String status) {
        String party = dir.resolve(dial);
        JSONObject c = dir.byParty(party);
        return o("id", "part-" + ++lastPart, "dialstring", party, "displayName", c != null ? Directory.displayName(c) : party.replaceFirst("@.*", ""),
                "status", status, "isSelf", false, "isLocalDevice", false, "isRinging", status.equals("SEARCHING"));
    }

    private JSONObject self(boolean local, String status) {
        JSONObject s = person("contact:self", status);
        Engine.put(s, "dialstring", "contact:self");
        Engine.put(s, "displayName", "");
        Engine.put(s, "isSelf", true);
        Engine.put(s, "isLocalDevice", local);
        return s;
    }

    private static void add(JSONObject conf, JSONObject participant) {
        conf.optJSONArray("participants").put(participant);
    }

    /** The participant with that id, dial string or party, or (who = null) the user on this device. */
    private JSONObject find(JSONObject conf, String who) {
        JSONArray a = conf.optJSONArray("participants");
        String party = who == null ? null : dir.resolve(who);
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (who == null ? p.optBoolean("isSelf") && p.optBoolean("isLocalDevice")
                    : p.optString("id").equals(who) || (!p.optBoolean("isSelf") && p.optString("dialstring").equals(party)))
                return p;
        }
        return null;
    }

    private static void remove(JSONObject conf, JSONObject participant) {
        JSONArray a = conf.optJSONArray("participants");
        for (int i = a.length() - 1; i >= 0; i--)
            if (a.optJSONObject(i) == participant)
                a.remove(i);
    }

    private static int connected(JSONObject conf) {
        int n = 0;
        JSONArray a = conf.optJSONArray("participants");
        for (int i = 0; i < a.length(); i++)
            n += a.optJSONObject(i).optString("status").equals("CONNECTED") ? 1 : 0;
        return n;
    }

    private void confEvent(String name, JSONObject conf, Object... more) {
        JSONObject d = o("conference", Engine.copy(conf));
        for (int i = 0; i < more.length; i += 2)
            Engine.put(d, (String) more[i], more[i + 1] instanceof JSONObject ? Engine.copy((JSONObject) more[i + 1]) : more[i + 1]);
        if (name.equals("conferenceDestroyed"))
            shown.remove(conf.optString("id"));
        else if (name.startsWith("conferenceCreated") || name.equals("conferenceUpdated"))
            name = shown.add(conf.optString("id")) ? "conferenceCreated" : "conferenceUpdated";
        engine.event(name, d);
        if (call != null && call.meeting != null && conf == call.conf)
            dir.participants(call.meeting, connected(conf));
    }

    private void joinConference() {
        JSONObject conf;
        if (call.meeting != null) {
            conf = room(call.meeting);
            JSONObject elsewhere;
            while ((elsewhere = findSelf(conf, false)) != null)
                remove(conf, elsewhere);
        } else {
            conf = conference(call.display, call.party, escalation);
            add(conf, person(call.party, "CONNECTED"));
        }
        add(conf, self(true, "CONNECTED"));
        Engine.put(conf, "isActive", true);
        call.conf = conf;
        confEvent("conferenceUpdated", conf);
    }

    private static JSONObject findSelf(JSONObject conf, boolean local) {
        JSONArray a = conf.optJSONArray("participants");
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optBoolean("isSelf") && a.optJSONObject(i).optBoolean("isLocalDevice") == local)
                return a.optJSONObject(i);
        return null;
    }

    private void leaveConference(Call c) {
        if (invite != null)
            searching("completed");
        JSONObject conf = c.conf;
        if (conf == null)
            return;
        remove(conf, find(conf, null));
        Engine.put(conf, "isActive", false);
        if (c.meeting != null)
            dir.participants(c.meeting, connected(conf));
        confEvent(findSelf(conf, false) != null ? "conferenceUpdated" : "conferenceDestroyed", conf);
        c.conf = null;
    }

    private int addParticipant(String confId, String dial) {
        JSONObject conf = call == null ? null : call.conf;
        if (conf == null || !conf.optString("id").equals(confId) || dir.resolve(dial).isEmpty())
            return -1;
        if (!conf.optBoolean("callEscalationEnabled"))
            return -3;
        if (find(conf, dial) != null)
            return -8;
        int max = call.meeting == null ? 0 : call.meeting.optInt("maxParticipants");
        if (max > 0 && connected(conf) >= max)
            return -7;
        JSONObject p = person(dial, "SEARCHING");
        add(conf, p);
        confEvent("conferenceUpdated", conf);
        String how = answerOf(p.optString("dialstring"));
        engine.steps(() -> {
            if (conf.optBoolean("isActive") && find(conf, p.optString("id")) != null && !how.equals("ring"))
                settle(conf, p, how.equals("answer"), how.equals("noanswer") || how.equals("unreachable") ? "TIMEOUT" : "NORMAL");
        });
        return 1;
    }

    /** A searching participant joins or does not. */
    private void settle(JSONObject conf, JSONObject p, boolean joins, String reason) {
        Engine.put(p, "isRinging", false);
        Engine.put(p, "status", joins ? "CONNECTED" : "NOT_CONNECTED");
        if (!joins) {
            Engine.put(p, "terminationReason", reason);
            remove(conf, p);
        }
        confEvent(joins ? "conferenceParticipantJoined" : "conferenceParticipantDidNotJoin", conf, "participant", p);
        confEvent("conferenceUpdated", conf);
    }

    /** Someone joins the conference of the call (a searching participant answers). */
    boolean joins(String dial) {
        JSONObject conf = call == null ? null : call.conf;
        if (conf == null)
            return false;
        JSONObject p = find(conf, dial);
        if (p == null)
            add(conf, p = person(dial, "SEARCHING"));
        else if (p.optString("status").equals("CONNECTED"))
            return false;
        settle(conf, p, true, null);
        return true;
    }

    /** A participant leaves the conference of the call; the last one leaving a call's own conference ends the call. */
    boolean leaves(String who, String reason, JSONObject context) {
        JSONObject conf = call == null ? null : call.conf;
        JSONObject p = conf == null ? null : find(conf, who);
        if (p == null || p.optBoolean("isSelf"))
            return false;
        remove(conf, p);
        Engine.put(p, "status", "NOT_CONNECTED");
        Engine.put(p, "terminationReason", reason);
        if (context != null)
            Engine.put(p, "terminationReasonContext", context);
        confEvent("conferenceParticipantLeft", conf, "participant", p);
        if (call.meeting == null && connected(conf) <= 1)
            end("DISCONNECTED_NORMAL");
        else
            confEvent("conferenceUpdated", conf);
        return true;
    }

    private int removeParticipant(String confId, String partId) {
        if (invite != null && invite.optString("id").equals(confId)) {
            JSONObject p = find(invite, partId);
            if (p == null || !p.optBoolean("isSelf"))
                return -1;
            if (call.state.equals("INCOMING"))
                end("DISCONNECTED_LOCAL"); // the user declines the incoming call
            else
                searching("completed");
            return 1;
        }
        JSONObject conf = call == null ? null : call.conf;
        JSONObject p = conf == null || !conf.optString("id").equals(confId) ? null : find(conf, partId);
        if (p == null)
            return -1;
        if (p.optBoolean("isSelf") && p.optBoolean("isLocalDevice")) {
            end("DISCONNECTED_LOCAL");
            return 1;
        }
        if (!conf.optBoolean("kickEnabled", true))
            return -1;
        return leaves(partId, "KICKED", o("kickerID", find(conf, null).optString("id"))) ? 1 : -1;
    }

    /** Another conference calls the user during a call (conferenceSelfParticipantSearching "started"). */
    boolean invite(String name, String... dials) {
        if (call == null || !call.state.equals("CONNECTED") || invite != null)
            return false;
        invite = conference(name, "conference-" + (lastConf + 1) + "@" + engine.domain, true);
        add(invite, self(true, "SEARCHING"));
        for (String d : dials)
            add(invite, person(d, "CONNECTED"));
        searching("started");
        return true;
    }

    boolean searching(String type) {
        if (invite == null)
            return false;
        engine.event("conferenceSelfParticipantSearching", o("type", type, "conference", Engine.copy(invite)));
        if (type.equals("completed"))
            invite = null;
        return true;
    }

    private int merge(String confId) {
        JSONObject conf = call == null ? null : call.conf;
        if (invite == null || conf == null || !invite.optString("id").equals(confId))
            return -1;
        if (!conf.optBoolean("callEscalationEnabled") && !invite.optBoolean("callEscalationEnabled"))
            return -3;
        JSONObject from = invite;
        searching("completed");
        JSONArray a = from.optJSONArray("participants");
        for (int i = 0; i < a.length(); i++)
            if (!a.optJSONObject(i).optBoolean("isSelf")) {
                add(conf, a.optJSONObject(i));
                confEvent("conferenceParticipantJoined", conf, "participant", a.optJSONObject(i));
            }
        confEvent("conferenceUpdated", conf);
        return 1;
    }

    private int migrate(String confId) {
        if (invite == null || call == null || call.conf == null || !invite.optString("id").equals(confId))
            return -1;
        JSONObject to = invite;
        searching("completed");
        leaveConference(call);
        JSONObject me = find(to, null);
        Engine.put(me, "status", "CONNECTED");
        Engine.put(me, "isRinging", false);
        Engine.put(to, "isActive", true);
        call.meeting = null;
        call.party = to.optString("dialstring");
        call.display = to.optString("name");
        call.conf = to;
        confEvent("conferenceCreated", to);
        return 1;
    }

    /** The user's conference on another device: a meeting joined there (a takeover joins it here). */
    boolean elsewhere(String meetingDial) {
        JSONObject m = dir.byParty(meetingDial);
        if (m == null || !m.optString("contactType").equals("MEETING") || inMeeting(m.optString("id")))
            return false;
        JSONObject room = room(m);
        if (findSelf(room, false) == null)
            add(room, self(false, "CONNECTED"));
        Engine.put(room, "isActive", true);
        dir.participants(m, connected(room));
        confEvent("conferenceUpdated", room);
        return true;
    }
}
