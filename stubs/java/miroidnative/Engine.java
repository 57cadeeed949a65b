/*
 * Stand-in for the native engine "miroid-native": the engine. One Engine per native_initialize.
 * It runs its own thread: native_processCommand only queues the command, and the thread answers it
 * (onResponse to the sender's appID, or to every listener for "broadcast":true) and sends the
 * events it causes (onEvent to every listener), so listeners may send new commands from their
 * callbacks. It keeps the start-up and login state, the core settings and the application-level
 * commands; Directory keeps contacts, meetings and history, Line the call, conferences and chats,
 * Media the media objects. Its data comes from one settings file (stubs/engine-settings.json, or
 * the path in the system property "miroidnative.settings"). It never sends a
 * startupLicenseNotification. Tests use the static methods at the end: awaitIdle, isIdle, the log
 * of received commands and of what was sent.
 */
package miroidnative;

import android.util.Log;

import com.mellera.softphone.core.MelleraCoreJNIListener;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine {

    static final String TAG = "miroid-native";
    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();
    private static volatile Engine current;
    private static long lastPtr = 0x6d69720000L;

    final long ptr;
    final Object app;
    final JSONObject data;
    final JSONObject core;
    final JSONObject auth;
    final String domain;
    final Directory directory;
    final Line line;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object idleLock = new Object();
    private int pending;
    private final List<Runnable> waiting = new ArrayList<>();
    private volatile boolean stopped;
    private final Map<Long, Integer> listeners = new LinkedHashMap<>();
    private int lastAppID;
    private List<JSONObject> outbox;

    JSONObject account;
    boolean registered;
    private boolean initCompleted;
    final JSONObject client = new JSONObject();

    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

    private Engine(Object app) {
        synchronized (Engine.class) {
            ptr = ++lastPtr;
        }
        this.app = app;
        data = settings();
        core = copy(data.optJSONObject("coreSettings"));
        auth = copy(data.optJSONObject("auth"));
        domain = data.optString("domain", "127.0.0.1");
        directory = new Directory(this);
        line = new Line(this);
        Thread t = new Thread(this::loop, "miroid-native-" + Long.toHexString(ptr));
        t.setDaemon(true);
        t.start();
    }

    // ---- life cycle, called through Natives

    static synchronized Engine create(Object app) {
        if (current != null)
            current.stop();
        current = new Engine(app);
        ENGINES.put(current.ptr, current);
        return current;
    }

    static void destroy(long ptr) {
        Engine e = ENGINES.remove(ptr);
        if (e != null)
            e.stop();
    }

    /** The engine of that handle; a handle of 0 (not initialized yet) means the current one. */
    static Engine of(long ptr) {
        Engine e = ENGINES.get(ptr);
        return e != null ? e : current;
    }

    /** The settings file as it is now. */
    static JSONObject settings() {
        String path = System.getProperty("miroidnative.settings", "stubs/engine-settings.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("engine settings file " + new File(path).getAbsolutePath(), e);
        }
    }

    void start() {
        post(() -> {
            Media.engineStarted(this);
            event("applicationNotification", o("notification", "requestUserSettings"));
            askCredentials("credentialsRequired", null);
        });
    }

    /** Ends the engine: nothing queued after this runs, and its media objects are let go. */
    private void stop() {
        stopped = true;
        post(halt);
    }

    private final Runnable halt = () -> Media.engineStopped(this);

    synchronized int register(long listener) {
        Integer id = listeners.get(listener);
        if (id == null)
            listeners.put(listener, id = ++lastAppID);
        return id;
    }

    synchronized void unregister(long listener) {
        listeners.remove(listener);
    }

    // ---- the engine thread

    void receive(String command) {
        post(() -> handle(command));
    }

    /** Queues work for the engine thread. */
    void post(Runnable r) {
        synchronized (idleLock) {
            pending++;
        }
        queue.add(r);
    }

    /** Work the far end does a moment later: queued once the app has taken in the last events (momentPassed). */
    void inAMoment(Runnable r) {
        synchronized (idleLock) {
            waiting.add(r);
        }
    }

    /** Runs the steps one after the other, each as its own task, so what listeners send in between comes in between. */
    void steps(Runnable... steps) {
        if (steps.length > 0)
            post(() -> {
                steps[0].run();
                steps(java.util.Arrays.copyOfRange(steps, 1, steps.length));
            });
    }

    private void loop() {
        while (true) {
            Runnable r;
            try {
                r = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (!stopped || r == halt)
                    r.run();
            } catch (Throwable t) {
                errors.add(t);
                Log.e(TAG, "engine task failed", t);
            } finally {
                synchronized (idleLock) {
                    pending--;
                    idleLock.notifyAll();
                }
            }
            if (r == halt)
                return;
        }
    }

    private void handle(String text) {
        JSONObject cmd;
        try {
            cmd = new JSONObject(text);
        } catch (JSONException e) {
            received.add(o("raw", text));
            Log.i(TAG, "raw command accepted: " + text);
            return;
        }
        received.add(cmd);
        String name = cmd.optString("command");
        JSONObject params = cmd.optJSONObject("params");
        if (params == null)
            params = new JSONObject();
        outbox = new ArrayList<>();
        JSONObject result;
        try {
            result = directory.handle(name, params);
            if (result == null)
                result = line.handle(name, params);
            if (result == null)
                result = handle(name, params);
        } catch (Exception e) {
            errors.add(e);
            result = o("error", "InvalidCommand", "message", String.valueOf(e), "returnValue", false);
        }
        List<JSONObject> caused = outbox;
        outbox = null;
        respond(cmd, name, result);
        for (JSONObject ev : caused)
            send(ev);
    }

    private void respond(JSONObject cmd, String name, JSONObject result) {
        JSONObject r = o("command", name, "seqN", cmd.optInt("seqN", -1), "appID", cmd.optInt("appID", -1), "result", result);
        if (cmd.has("appData"))
            put(r, "appData", cmd.opt("appData"));
        sent.add(r);
        Integer appID = cmd.has("appID") ? cmd.optInt("appID") : null;
        boolean known;
        synchronized (this) {
            known = appID != null && listeners.containsValue(appID);
        }
        deliver(name, r.toString(), true, cmd.optBoolean("broadcast") || !known ? null : appID);
    }

    /** Sends an event to every listener; one raised while a command is handled follows its answer. */
    void event(String name, JSONObject details) {
        JSONObject ev = o("event", name, "details", details);
        if (outbox != null)
            outbox.add(ev);
        else
            send(ev);
    }

    private void send(JSONObject ev) {
        sent.add(ev);
        deliver(ev.optString("event"), ev.toString(), false, null);
    }

    private void deliver(String name, String json, boolean response, Integer appID) {
        List<Long> to = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Long, Integer> l : listeners.entrySet())
                if (appID == null || appID.equals(l.getValue()))
                    to.add(l.getKey());
        }
        for (long listener : to) {
            try {
                if (response)
                    MelleraCoreJNIListener.onResponse(listener, name, json);
                else
                    MelleraCoreJNIListener.onEvent(listener, name, json);
            } catch (Throwable t) {
                errors.add(t);
                Log.e(TAG, "listener failed on " + name, t);
            }
        }
    }

    // ---- start-up, login and the application-level commands

    private JSONObject handle(String name, JSONObject p) throws Exception {
        switch (name) {
            case "performAuthentication": return authenticate(p);
            case "quit":
                // the endpoint unregisters before the engine answers
                if (registered)
                    send(o("event", "endpointNotification", "details", o("endpoint", "sip", "type", "STATUS_UNREGISTERING")));
                line.reset();
                registered = false;
                return ok(true);
            case "getCoreSettings": return o("coreSettings", copy(core), "returnValue", true);
            case "setCoreSettings": return setCoreSettings(p.optJSONObject("coreSettings"), p.optBoolean("reinitEndpoints"));
            case "getAppInfo": return copy(data.optJSONObject("appInfo"));
            case "getLicenseInfo": return copy(data.optJSONObject("licenseInfo"));
            case "setCoreTranslations":
            case "setUserSettings":
            case "notifyIdle":
            case "setPublishBlocked":
                merge(client, p);
                return ok(true);
            case "skipUpdate":
                client.put("updateSkipped", true);
                return ok(true);
            case "startCoroner": return coroner(p.optString("reportFile"));
            case "stopCoroner":
                event("coronerEvent", o("info", "stopped"));
                return ok(true);
            case "getNotificationDevices": return o("list", data.optJSONArray("notificationDevices"), "returnValue", true);
            case "startNotificationPlayback":
            case "stopNotificationPlayback": return playback(name.startsWith("start"), p.optString("device"), p.optString("resource"), p.optBoolean("loop"));
            case "getSoftphoneInfo": return o("lines", 1, "registered", registered, "username", account == null ? "" : account.optString("username"));
            case "activity_onResume":
            case "activity_onPause":
                client.put("activity", name.substring(9));
                return ok(true);
            default: return o("error", "UnknownCommand", "returnValue", false);
        }
    }

    /** Before a login, or after a failed one: tells the app that credentials are needed. */
    private void askCredentials(String notification, JSONObject more) {
        JSONObject d = o("notification", notification, "isServerRequired", auth.optBoolean("serverRequired"));
        for (String url : new String[] {"passwordRecoveryURL", "onlineHelpURL"})
            if (auth.has(url))
                put(d, url, auth.optString(url));
        merge(d, more);
        event("authenticationNotification", d);
    }

    private JSONObject authenticate(JSONObject p) throws JSONException {
        String user = p.optString("username");
        String password = Natives.sessionDecrypt(p.optString("encPasswd"));
        if (password == null)
            return o("error", "WrongParameter", "paramName", "encPasswd");
        if (auth.optBoolean("serverRequired") && !contains(auth.optJSONArray("servers"), p.optString("server")))
            return o("error", "WrongParameter", "paramName", "server", "passwordRecoveryURL", auth.optString("passwordRecoveryURL"));
        JSONObject acc = null;
        boolean good = false;
        if (user.startsWith("__guest__") && auth.optBoolean("allowGuests")) {
            String name = user.substring(9).replaceFirst("^[-0-9]*", "");
            acc = o("username", user, "displayName", name.isEmpty() ? "Guest" : name, "sipAlias", user + "@" + domain, "guest", true);
            good = password.matches("[0-9a-fA-F]{32}");
        } else {
            JSONArray accounts = data.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++)
                if (accounts.getJSONObject(i).optString("username").equalsIgnoreCase(user))
                    acc = accounts.getJSONObject(i);
            good = acc != null && acc.optString("password").equals(password) && !acc.has("loginFailure");
        }
        final JSONObject who = acc;
        if (good)
            steps(() -> loggedIn(who));
        else
            steps(() -> {
                account = null;
                registered = false;
                askCredentials("authenticationFailed", who == null ? o("errorReasonCode", "INVALID_CREDENTIALS") : who.optJSONObject("loginFailure"));
            });
        return ok(true);
    }

    private void loggedIn(JSONObject acc) {
        account = acc;
        put(core, "sip_alias", acc.optString("sipAlias", acc.optString("username") + "@" + domain));
        put(core, "sip_displayName", acc.optString("displayName"));
        put(core, "contactID", acc.optString("contactID"));
        put(core, "extension", acc.optString("extension"));
        event("authenticationNotification", o("notification", "authenticationSuccessful"));
        boolean first = !initCompleted;
        initCompleted = true;
        steps(() -> {
                if (first)
                    event("applicationNotification", o("notification", "initCompleted"));
            },
            () -> event("coreSettingsNotification", o("notification", "available")),
            this::register);
    }

    /** The endpoint registers again: STATUS_REGISTERING, then STATUS_REGISTERED. */
    void register() {
        steps(() -> endpoint("STATUS_REGISTERING", null), () -> endpoint("STATUS_REGISTERED", null));
    }

    void endpoint(String type, String subtype) {
        registered = type.equals("STATUS_REGISTERED");
        JSONObject d = o("endpoint", "sip", "type", type);
        if (subtype != null)
            put(d, "subtype", subtype);
        event("endpointNotification", d);
    }

    private JSONObject setCoreSettings(JSONObject changes, boolean reinitEndpoints) throws JSONException {
        if (changes == null)
            return o("error", "WrongParameter", "paramName", "coreSettings", "returnValue", false);
        boolean changed = false, endpointChanged = false;
        for (Iterator<String> i = changes.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!String.valueOf(core.opt(k)).equals(String.valueOf(changes.get(k)))) {
                core.put(k, changes.get(k));
                changed = true;
                endpointChanged |= k.startsWith("sip_");
            }
        }
        if (changed)
            event("coreSettingsNotification", o("notification", "updated"));
        if (reinitEndpoints && endpointChanged && registered)
            register();
        return ok(true);
    }

    private JSONObject coroner(String path) {
        event("coronerEvent", o("info", "started"));
        try {
            File f = new File(path);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f)) {
                w.write("Diagnostic report of the engine stand-in, " + new Date() + "\n"
                        + "account: " + (account == null ? "-" : account.optString("username")) + ", registered: " + registered + "\n"
                        + "line: " + line.describe() + "\n"
                        + "contacts: " + directory.size() + "\n"
                        + "client settings: " + client + "\n"
                        + "commands received: " + received.size() + "\n");
                synchronized (received) {
                    for (JSONObject c : received.subList(Math.max(0, received.size() - 50), received.size()))
                        w.write(c.optString("command", c.optString("raw")) + " " + c.optJSONObject("params") + "\n");
                }
            }
            event("coronerEvent", o("report", f.getPath()));
            return ok(true);
        } catch (Exception e) {
            event("coronerEvent", o("failed", String.valueOf(e.getMessage())));
            return ok(false);
        }
    }

    private JSONObject playback(boolean start, String device, String resource, boolean loop) throws JSONException {
        if (!contains(data.optJSONArray("notificationDevices"), device))
            return ok(false);
        JSONObject playing = client.optJSONObject("playing");
        if (playing == null)
            client.put("playing", playing = new JSONObject());
        if (start)
            playing.put(device, resource);
        else
            playing.remove(device);
        if (device.startsWith("Flasher"))
            Media.flash(start, loop);
        return ok(true);
    }

    void failed(Throwable t) {
        errors.add(t);
    }

    String displayName() {
        return account == null ? "" : account.optString("displayName");
    }

    // ---- JSON helpers

    static JSONObject o(Object... keysAndValues) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(j, (String) keysAndValues[i], keysAndValues[i + 1]);
        return j;
    }

    static void put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject ok(boolean value) {
        return o("returnValue", value);
    }

    static JSONObject copy(JSONObject j) {
        try {
            return j == null ? new JSONObject() : new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void merge(JSONObject into, JSONObject from) {
        if (from != null)
            for (Iterator<String> i = from.keys(); i.hasNext(); ) {
                String k = i.next();
                put(into, k, from.opt(k));
            }
    }

    static boolean contains(JSONArray a, String s) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optString(i).equalsIgnoreCase(s))
                return true;
        return false;
    }

    // ---- for tests and tries

    /** The engine the app runs now, or null before native_initialize. */
    public static Engine current() {
        return current;
    }

    /** Waits until the engine thread has nothing left to do (at most 10 s); false on a time-out. */
    public static boolean awaitIdle() {
        Engine e = current;
        if (e == null)
            return true;
        long end = System.currentTimeMillis() + 10000;
        synchronized (e.idleLock) {
            while (e.pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    e.idleLock.wait(left);
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The host calls this when the app has taken in the last events: what the far end does a
     * moment later (a called party answering the ringing) is queued now. False when nothing was
     * waiting.
     */
    public static boolean momentPassed() {
        Engine e = current;
        if (e == null)
            return false;
        List<Runnable> due;
        synchronized (e.idleLock) {
            due = new ArrayList<>(e.waiting);
            e.waiting.clear();
        }
        for (Runnable r : due)
            if (!e.stopped)
                e.post(r);
        return !due.isEmpty();
    }

    /** True when the engine thread has nothing queued or running. */
    public static boolean isIdle() {
        Engine e = current;
        if (e == null)
            return true;
        synchronized (e.idleLock) {
            return e.pending == 0;
        }
    }

    /** The commands received, oldest first; a raw (non-JSON) one as {"raw": text}. */
    public static List<JSONObject> commands() {
        Engine e = current;
        return e == null ? new ArrayList<>() : snapshot(e.received);
    }

    /** The commands received with that name, oldest first. */
    public static List<JSONObject> commands(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : commands())
            if (name.equals(c.optString("command")))
                out.add(c);
        return out;
    }

    /** The params of the last command with that name, or null. */
    public static JSONObject lastParams(String name) {
        List<JSONObject> c = commands(name);
        return c.isEmpty() ? null : c.get(c.size() - 1).optJSONObject("params");
    }

    /** The answers ({"command":…}) and events ({"event":…}) sent, oldest first. */
    public static List<JSONObject> sent() {
        Engine e = current;
        return e == null ? new ArrayList<>() : snapshot(e.sent);
    }

    /** The details of the events sent with that name, oldest first. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : sent())
            if (name.equals(s.optString("event")))
                out.add(s.optJSONObject("details"));
        return out;
    }

    /** What went wrong on the engine thread: its own failures and exceptions thrown by listeners. */
    public static List<Throwable> errors() {
        Engine e = current;
        return e == null ? new ArrayList<>() : new ArrayList<>(e.errors);
    }

    /** Empties the logs above. */
    public static void clearLog() {
        Engine e = current;
        if (e != null) {
            e.received.clear();
            e.sent.clear();
            e.errors.clear();
        }
    }

    /** The core settings the engine holds now (a copy). */
    public static JSONObject coreSettings() {
        Engine e = current;
        return e == null ? new JSONObject() : copy(e.core);
    }

    private static List<JSONObject> snapshot(List<JSONObject> l) {
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }
}
