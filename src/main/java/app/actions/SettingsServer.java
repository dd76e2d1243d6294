/*
 * The phone settings page: a small HTTP server on port 8080 of the TV. The host signs in with the
 * host PIN (KioskActions.checkPin, with its lockout), then sees and changes the settings that
 * Config holds and runs the host commands. Changes and commands are carried to the main thread
 * (SwitchChannelTask mode 1, LaunchTask mode 2). Sign-ins last 12 hours.
 */
package app.actions;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.collections.ArraysKt;
import app.util.AppUtils;
import kotlin.jvm.internal.Ref;

/**
 * One instance serves one socket: start binds the port and starts a single background thread that
 * handles connections one after another, and stop closes the socket, which ends that thread's
 * loop.
 */
public final class SettingsServer {
    public static final int PORT = 8080;
    /**
     * 12 hours × 3,600,000 ms = 43,200,000 ms from sign-in until a token stops working.
     */
    private static final long SESSION_MS = 12 * 3600_000L;

    public final Context context;
    /** Sign-in token to its expiry time. */
    public final HashMap<String, Long> sessions = new HashMap<>();
    /**
     * Null until start binds the port, which is why stop checks it first.
     */
    private ServerSocket socket;

    public SettingsServer(Context context) {
        this.context = context;
    }

    /**
     * If the port cannot be bound, for example because it is already in use, the failure is logged
     * and no thread starts, so the page stays unreachable.
     */
    public final void start() {
        try {
            socket = new ServerSocket(PORT);
        } catch (IOException e) {
            Log.w("ValsaVo.Settings", "port " + PORT, e);
            return;
        }
        Thread thread = new Thread(() -> {
            // After stop closes the socket, the waiting accept throws; the exception is logged,
            // and the next check ends the loop.
            while (!socket.isClosed()) {
                // The try-with-resources closes each connection after one request. Since requests
                // are handled one at a time, a stalled client delays the others until its 10 s
                // read timeout.
                try (Socket client = socket.accept()) {
                    handle(client);
                } catch (Exception e) {
                    Log.w("ValsaVo.Settings", "request", e);
                }
            }
        }, "valsavo-settings");
        // As a daemon, this thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public final void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void handle(Socket client) throws Exception {
        // A client that sends nothing for 10 s makes a read throw. The accept loop logs this and
        // closes the connection without a reply.
        client.setSoTimeout(10_000);
        InputStream in = client.getInputStream();
        // "POST /api/login HTTP/1.1" splits into "POST", "/api/login" and "HTTP/1.1"; the first
        // part is the method.
        String[] requestLine = readLine(in).split(" ");
        HashMap<String, String> headers = new HashMap<>();
        // Headers are read up to the blank line, or to the end of the stream, where readLine
        // returns "". Names are lowercased, so lookups must use lowercase keys, and a repeated
        // header keeps its last value.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        // A missing Content-Length counts as 0. A value that is not a number throws, and the loop
        // logs it with no reply sent.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        // At most 65,536 body bytes are read; the rest of a longer body is left unread.
        byte[] body = new byte[Math.min(length, 65_536)];
        // One read may return fewer bytes than asked, so this loops. If the stream ends early, it
        // stops and leaves the remaining bytes as zero.
        for (int read = 0; read < body.length; ) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        // A request line with no second word is served as "/".
        String target = requestLine.length > 1 ? requestLine[1] : "/";
        HashMap<String, String> params = new HashMap<>();
        int query = target.indexOf('?');
        if (query >= 0) {
            // "?a=1&b=x%20y" gives a → "1" and b → "x y". Pairs without '=' or with an empty name
            // are dropped.
            for (String pair : target.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // From here the path no longer includes the query.
            target = target.substring(0, query);
        }
        ResponseData request = new ResponseData(requestLine[0], target, headers, params, body);
        int status = 200;
        String type = "application/json";
        String reply;
        // Only HttpError becomes a JSON error reply. Any other exception reaches the accept loop,
        // which logs it and closes the connection without a response.
        try {
            // The root path returns the page whatever the method is.
            if (request.path.equals("/")) {
                type = "text/html; charset=utf-8";
                reply = PAGE;
            } else {
                reply = route(request).toString();
            }
        } catch (HttpError e) {
            status = e.status;
            reply = new JSONObject().put("error", e.getMessage()).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        // The reason phrase is "OK" only for 200 and "Error" for every other status. "Connection:
        // close" matches closing the socket after one request.
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * The only path open without a token is /api/login. Every other path needs a live bearer token
     * and accepts only GET or POST.
     */
    private JSONObject route(ResponseData request) throws Exception {
        if (!request.name.equals("GET") && !request.name.equals("POST")) {
            throw new HttpError(405, "Method not allowed");
        }
        if (request.path.equals("/api/login")) {
            // The PIN is the "pin" field of the JSON body, or "" when the field is absent.
            PinResult result = KioskActions.configInstance.checkPin(request.toJson().optString("pin"));
            if (!result.ok) {
                // When checkPin reports a lockout, the reply gives the time left instead of a
                // plain "Wrong PIN".
                throw new HttpError(401, result.lockedForMs > 0
                        ? "Too many wrong PINs. Try again in " + AppUtils.formatRemaining(result.lockedForMs) + "."
                        : "Wrong PIN");
            }
            // Each sign-in gets a new token from 32 bytes of SecureRandom output, turned into text
            // by the hex formatter.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String token = ArraysKt.joinBytes(random, SourcePrefsLambda.HEX_FORMATTER);
            synchronized (sessions) {
                sessions.put(token, System.currentTimeMillis() + SESSION_MS);
            }
            return new JSONObject().put("token", token);
        }
        // The key is lowercase because handle lowercased every header name.
        String auth = (String) request.headers.getOrDefault("authorization", "");
        // "Bearer abc" is checked as token "abc". A missing header, or one in any other form, is
        // checked as "".
        if (!signedIn(auth.startsWith("Bearer ") ? auth.substring(7) : "")) {
            throw new HttpError(401, "Sign in with the host PIN first");
        }
        switch (request.path) {
            case "/api/settings":
                // A GET only reads. A POST merges the body into the current config and applies the
                // result on the main thread, waiting up to 30 s for that.
                if (request.name.equals("POST")) {
                    Config cfg = KioskActions.configInstance.getConfig().mergeJson(request.toJson());
                    UiDispatcher.runOnMainAndWait(new SwitchChannelTask(this, cfg, 1));
                }
                // Both GET and POST reply with the mode and config as they stand after any change.
                return new JSONObject().put("mode", KioskActions.getMode())
                        .put("config", KioskActions.configInstance.getConfig().toJson());
            case "/api/command": {
                // LaunchTask fills the holder on the main thread. A null holder after the wait is
                // treated as an unknown command.
                Ref.ObjectRef holder = new Ref.ObjectRef();
                UiDispatcher.runOnMainAndWait(new LaunchTask(holder, this, request.toJson().optString("type"), 2));
                CommandResult result = (CommandResult) holder.element;
                if (result == null) {
                    throw new HttpError(400, "Unknown command");
                }
                return new JSONObject().put("ok", result.ok).put("message", result.message);
            }
            default:
                throw new HttpError(404, "Not found");
        }
    }

    /**
     * Each check first removes the entries the filter built from the current time matches, then
     * looks the token up. Expired tokens are therefore purged lazily, and only while requests
     * arrive.
     */
    private boolean signedIn(String token) {
        synchronized (sessions) {
            LessThanFilter expired = new LessThanFilter(System.currentTimeMillis());
            for (Iterator<Map.Entry<String, Long>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                if ((Boolean) expired.invoke(it.next())) {
                    it.remove();
                }
            }
            return sessions.containsKey(token);
        }
    }

    /**
     * Reads byte by byte up to '\n' and drops every '\r'. The line is decoded as UTF-8 only at the
     * end, so multi-byte characters stay intact. At the end of the stream it returns what was
     * read, or "".
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Carries the HTTP status to send; handle puts the message in the reply's "error" field.
     */
    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The page keeps the token in a script variable and sends every API call as a POST with a
     * Bearer header. It builds a field for each top-level config value that is not an object:
     * booleans become checkboxes, and numbers are marked data-num so they are sent back as
     * numbers. One button per command posts its type.
     */
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width,initial-scale=1'><title>TV settings</title>"
            + "<style>body{font-family:sans-serif;margin:16px;background:#16324F;color:#fff}input,button{font-size:16px;margin:4px 0;padding:6px}"
            + "label{display:block;margin-top:8px}input[type=text]{width:100%;box-sizing:border-box}button{background:#F2A541;border:0;border-radius:6px}</style>"
            + "</head><body><h1>TV settings</h1><p id=msg></p>"
            + "<form id=login><label>Host PIN <input id=pin type=password inputmode=numeric></label><button>Sign in</button></form>"
            + "<div id=app hidden><h2>Commands</h2><div id=cmds></div><h2>Settings</h2><form id=settings><div id=fields></div><button>Save</button></form></div>"
            + "<script>var token='';function msg(t){document.getElementById('msg').textContent=t}"
            + "function api(p,b){return fetch(p,{method:'POST',headers:{'Authorization':'Bearer '+token},body:JSON.stringify(b||{})})"
            + ".then(function(r){return r.json().then(function(j){if(!r.ok)throw new Error(j.error);return j})})}"
            + "function show(j){var f=document.getElementById('fields');f.innerHTML='';var c=j.config;Object.keys(c).forEach(function(k){"
            + "var v=c[k];if(typeof v=='object')return;var l=document.createElement('label'),i=document.createElement('input');i.name=k;"
            + "if(typeof v=='boolean'){i.type='checkbox';i.checked=v}else{i.type='text';i.value=v;i.dataset.num=typeof v=='number'}"
            + "l.textContent=k+' ';l.appendChild(i);f.appendChild(l)});document.getElementById('app').hidden=false}"
            + "document.getElementById('login').onsubmit=function(e){e.preventDefault();fetch('/api/login',{method:'POST',"
            + "body:JSON.stringify({pin:document.getElementById('pin').value})}).then(function(r){return r.json()}).then(function(j){"
            + "if(!j.token){msg(j.error);return}token=j.token;msg('Signed in.');api('/api/settings').then(show)})};"
            + "document.getElementById('settings').onsubmit=function(e){e.preventDefault();var b={};"
            + "Array.prototype.forEach.call(e.target.elements,function(i){if(i.name)b[i.name]=i.type=='checkbox'?i.checked:(i.dataset.num=='true'?Number(i.value):i.value)});"
            + "api('/api/settings',b).then(function(j){show(j);msg('Saved.')},function(x){msg(x.message)})};"
            + "['lock','unlock','reset_guest_data','maintenance_30','end_maintenance','go_home','screen_on','screen_off','restart_launcher','reboot']"
            + ".forEach(function(t){var b=document.createElement('button');b.textContent=t.replace(/_/g,' ');b.onclick=function(){"
            + "api('/api/command',{type:t}).then(function(j){msg(j.message);api('/api/settings').then(show)},function(x){msg(x.message)})};document.getElementById('cmds').appendChild(b)})"
            + "</script></body></html>";
}
