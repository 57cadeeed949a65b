/*
 * Stand-in for the native engine "miroid-native": its directory. It keeps the contacts (contactType
 * STANDARD), the meetings (contacts of contactType MEETING) and the call history as state, starting
 * from the settings file's "directory" (and optional "history"), and answers syncContacts,
 * getContacts (search text, filter, orderBy), saveContact, deleteContact, saveMeeting,
 * deleteMeeting, syncHistory, getHistory, deleteHistoryEntry and deleteHistory from it, with
 * contactNotification, historyEntryNotification and deletedHistoryNotification.
 */
package miroidnative;

import static miroidnative.Engine.o;
import static miroidnative.Engine.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Directory {

    /** Keys the engine owns: a saved contact keeps these from the stored one (or the defaults). */
    private static final List<String> OWN = Arrays.asList("id", "contactType", "readOnly", "presenceStatus",
            "supportsInstantMsg", "isExternalEndpoint", "isIdle", "ownerID", "participantsCount",
            "maxParticipants", "sip_id", "extension", "inviteURL");

    private final Engine engine;
    private final Map<String, JSONObject> contacts = new LinkedHashMap<>();
    private final List<JSONObject> history = new ArrayList<>();
    private int lastId, lastHistoryId;

    Directory(Engine engine) {
        this.engine = engine;
        JSONArray d = engine.data.optJSONArray("directory");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject c = Engine.copy(d.optJSONObject(i));
            String id = c.optString("id", String.valueOf(lastId + 1));
            lastId = Math.max(lastId, parse(id));
            Engine.put(c, "id", id);
            contacts.put(id, withDefaults(c));
        }
        JSONArray h = engine.data.optJSONArray("history");
        for (int i = 0; h != null && i < h.length(); i++) {
            JSONObject e = Engine.copy(h.optJSONObject(i));
            Engine.put(e, "id", String.valueOf(++lastHistoryId));
            history.add(e);
        }
    }

    JSONObject handle(String name, JSONObject p) throws JSONException {
        switch (name) {
            case "syncContacts":
            case "syncHistory": return ok(engine.account != null);
            case "getContacts": return o("contacts", query(contacts.values(), p, Directory::searchText), "returnValue", true);
            case "saveContact": return save(p.optString("id"), p.optJSONObject("contact"), false);
            case "saveMeeting": return save(p.optString("id"), p.optJSONObject("meeting"), true);
            case "deleteContact": return delete(p.optString("id"), false);
            case "deleteMeeting": return delete(p.optString("id"), true);
            case "getHistory": return o("history", query(historyWithContacts(), p, Directory::historyText), "returnValue", true);
            case "deleteHistoryEntry": {
                boolean found = history.removeIf(e -> e.optString("id").equals(p.optString("id")));
                if (found)
                    engine.event("deletedHistoryNotification", o("id", p.optString("id")));
                return ok(found);
            }
            case "deleteHistory":
                history.clear();
                engine.event("deletedHistoryNotification", o("all", true));
                return ok(true);
            default: return null;
        }
    }

    int size() {
        return contacts.size();
    }

    // ---- contacts and meetings

    private JSONObject save(String id, JSONObject in, boolean meeting) throws JSONException {
        JSONObject old = id.isEmpty() ? null : contacts.get(id);
        JSONObject me = engine.account;
        JSONObject rules = Engine.copy(engine.data.optJSONObject("directoryRules"));
        String kind = meeting ? "MEETING" : "STANDARD";
        if (in == null || (!id.isEmpty() && old == null))
            return refused(-1);
        if (me == null || me.optBoolean("guest"))
            return refused(-5);
        if (old != null && (meeting ? !mine(old) : old.optBoolean("readOnly")))
            return refused(-5);
        if (!rules.optBoolean(meeting ? "meetingEditing" : "contactEditing", true)
                || (meeting && old == null && !engine.core.optBoolean("enableMeetingCreation")))
            return refused(-4);
        if (meeting && old != null && engine.line.inMeeting(id))
            return refused(-3);
        String sip = in.optString("sip_id").trim();
        for (JSONObject c : contacts.values())
            if (c != old && c.optString("contactType").equals(kind) && (meeting
                    ? c.optString("name").equalsIgnoreCase(in.optString("name").trim())
                    : resolve(c.optString("sip_id")).equals(resolve(sip))))
                return refused(-7);
        if (old == null && count(kind) >= rules.optInt(meeting ? "maxMeetings" : "maxContacts", 100))
            return refused(-6);
        boolean named = !in.optString("name").trim().isEmpty() || !meeting && !in.optString("surname").trim().isEmpty();
        if (!named || (meeting ? !in.optString("pin").matches("[0-9]{0,10}") : sip.isEmpty()))
            return refused(-1);

        JSONObject c = old != null ? Engine.copy(old) : new JSONObject();
        for (Iterator<String> i = in.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!OWN.contains(k) || old == null && !meeting && k.equals("sip_id"))
                c.put(k, in.get(k));
        }
        if (old == null) {
            id = String.valueOf(++lastId);
            c.put("id", id);
            c.put("contactType", kind);
            if (meeting) {
                String ext = String.valueOf(nextExtension());
                c.put("extension", ext);
                c.put("sip_id", ext + "@" + engine.domain);
                c.put("inviteURL", "http://" + engine.domain + "/meeting/" + ext);
                c.put("ownerID", me.optString("contactID"));
                c.put("maxParticipants", rules.optInt("meetingMaxParticipants", 10));
            }
        }
        contacts.put(id, withDefaults(c));
        notify(old == null ? "created" : "updated", c);
        return o("returnValue", true, "returnCode", 0, "id", id);
    }

    private JSONObject delete(String id, boolean meeting) {
        JSONObject c = contacts.get(id);
        if (engine.account == null || c == null)
            return refused(engine.account == null ? -5 : -1);
        if (meeting ? !mine(c) : c.optBoolean("readOnly"))
            return refused(-5);
        if (engine.line.inMeeting(id))
            return refused(-3);
        contacts.remove(id);
        engine.event("contactNotification", o("type", "deleted", "id", id, "sip_id", c.optString("sip_id")));
        return o("returnValue", true, "returnCode", 0);
    }

    private static JSONObject refused(int code) {
        return o("returnValue", false, "returnCode", code);
    }

    private boolean mine(JSONObject meeting) {
        return engine.account != null && meeting.optString("ownerID").equals(engine.account.optString("contactID"))
                && !meeting.optString("ownerID").isEmpty();
    }

    private int count(String kind) {
        int n = 0;
        for (JSONObject c : contacts.values())
            n += c.optString("contactType").equals(kind) ? 1 : 0;
        return n;
    }

    private int nextExtension() {
        int ext = 8000;
        for (JSONObject c : contacts.values())
            if (c.optString("contactType").equals("MEETING"))
                ext = Math.max(ext, parse(c.optString("extension")) + 1);
        return ext;
    }

    private void notify(String type, JSONObject c) {
        engine.event("contactNotification", o("type", type, "id", c.optString("id"),
                "contact", Engine.copy(c), "sip_id", c.optString("sip_id")));
    }

    /** Sets a contact's presence ("AVAILABLE", "NOT_AVAILABLE", "UNKNOWN"); who is an id or a dial string. */
    boolean presence(String who, String status, Boolean idle) {
        JSONObject c = contacts.containsKey(who) ? contacts.get(who) : byParty(who);
        if (c == null)
            return false;
        Engine.put(c, "presenceStatus", status);
        if (idle != null)
            Engine.put(c, "isIdle", idle);
        notify("updated", c);
        return true;
    }

    /** A meeting's participant count changed. */
    void participants(JSONObject meeting, int count) {
        if (meeting.optInt("participantsCount") != count) {
            Engine.put(meeting, "participantsCount", count);
            notify("updated", meeting);
        }
    }

    JSONObject get(String id) {
        return contacts.get(id);
    }

    /** The contact (or meeting) whose sip_id is that party, or null. */
    JSONObject byParty(String dial) {
        String p = resolve(dial);
        for (JSONObject c : contacts.values())
            if (!p.isEmpty() && resolve(c.optString("sip_id")).equals(p))
                return c;
        return null;
    }

    /** The party a dial string names; "contact:<id>" names that contact's sip_id. */
    String resolve(String dial) {
        String id = dial != null && dial.startsWith("contact:") ? dial.substring(8).trim() : null;
        String p = party(id != null && contacts.containsKey(id) ? contacts.get(id).optString("sip_id") : dial, engine.domain);
        String host = p.substring(p.indexOf('@') + 1);
        return Engine.contains(engine.auth.optJSONArray("servers"), host) ? p.replaceFirst("@.*", "@" + engine.domain) : p;
    }

    /** A dial string as a party "user@domain": no scheme, parameters or brackets, lower case. */
    private static String party(String dial, String domain) {
        String s = dial == null ? "" : dial.trim();
        if (s.contains("<"))
            s = s.substring(s.lastIndexOf('<') + 1).replace(">", "");
        s = s.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^(?i)(sips?|h323|tel):", "");
        s = s.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() || s.contains("@") ? s : s + "@" + domain;
    }

    static String displayName(JSONObject c) {
        String n = (c.optString("name") + " " + c.optString("surname")).trim();
        return n.isEmpty() ? c.optString("sip_id") : n;
    }

    private static JSONObject withDefaults(JSONObject c) {
        boolean meeting = c.optString("contactType").equals("MEETING");
        Object[] defaults = {"contactType", "STANDARD", "name", "", "surname", "", "sip_id", "", "readOnly", false,
            "presenceStatus", meeting ? "AVAILABLE" : "UNKNOWN", "supportsInstantMsg", false,
            "isExternalEndpoint", false, "isIdle", false};
        for (int i = 0; i < defaults.length; i += 2)
            if (!c.has((String) defaults[i]))
                Engine.put(c, (String) defaults[i], defaults[i + 1]);
        // A meeting without maxParticipants has no participant limit and is sent without one.
        if (meeting)
            for (String k : new String[] {"participantsCount"})
                if (!c.has(k))
                    Engine.put(c, k, 0);
        return c;
    }

    private static String searchText(JSONObject c) {
        return c.optString("name") + " " + c.optString("surname") + " " + c.optString("sip_id") + " "
                + c.optString("extension") + " " + c.optString("email") + " " + c.optString("company");
    }

    // ---- history

    /** Writes the history entry of a call that ended and tells the app. */
    void addHistory(String party, String display, String callType, long start) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long end = System.currentTimeMillis();
        JSONObject e = o("id", String.valueOf(++lastHistoryId), "remote_party", party, "remote_display_string", display,
                "call_type", callType, "start_date", utc.format(new Date(start)), "end_date", utc.format(new Date(end)),
                "duration", callType.equals("missed") ? 0 : (end - start) / 1000, "is_guest", party.contains("__guest__"));
        history.add(e);
        engine.event("historyEntryNotification", o("id", e.optString("id"), "entry", Engine.copy(e)));
    }

    private List<JSONObject> historyWithContacts() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : history) {
            JSONObject c = byParty(e.optString("remote_party"));
            out.add(c == null ? e : withContact(e, c));
        }
        return out;
    }

    private static JSONObject withContact(JSONObject e, JSONObject c) {
        JSONObject r = Engine.copy(e);
        Engine.put(r, "contact", Engine.copy(c));
        return r;
    }

    private static String historyText(JSONObject e) {
        JSONObject c = e.optJSONObject("contact");
        return e.optString("remote_party") + " " + e.optString("remote_display_string") + " " + (c == null ? "" : searchText(c));
    }

    // ---- the query both lists share: search text, filter, orderBy

    private static JSONArray query(Collection<JSONObject> items, JSONObject p, Function<JSONObject, String> text) {
        JSONObject search = p.optJSONObject("search");
        String s = search == null ? "" : search.optString("text").trim().toLowerCase(Locale.ROOT);
        JSONArray filter = p.optJSONArray("filter");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items)
            if (text.apply(item).toLowerCase(Locale.ROOT).contains(s) && (filter == null || matches(filter, item)))
                out.add(Engine.copy(item));
        JSONObject orderBy = p.optJSONObject("orderBy");
        JSONArray fields = orderBy == null ? null : orderBy.optJSONArray("fields");
        if (fields != null) {
            Comparator<JSONObject> by = (a, b) -> 0;
            for (int i = 0; i < fields.length(); i++) {
                String f = fields.optString(i);
                by = by.thenComparing(j -> j.optString(f), String.CASE_INSENSITIVE_ORDER);
            }
            out.sort("DESC".equalsIgnoreCase(orderBy.optString("order")) ? by.reversed() : by);
        }
        return new JSONArray(out);
    }

    /** True when the item has every key/value of at least one object of the filter. */
    private static boolean matches(JSONArray filter, JSONObject item) {
        for (int i = 0; i < filter.length(); i++) {
            JSONObject f = filter.optJSONObject(i);
            boolean all = f != null;
            for (Iterator<String> k = all ? f.keys() : null; all && k.hasNext(); ) {
                String key = k.next();
                all = String.valueOf(item.opt(key)).equals(String.valueOf(f.opt(key)));
            }
            if (all)
                return true;
        }
        return false;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
