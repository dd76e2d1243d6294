/*
 * Stand-in for the dashboard server, which is not part of this project: just enough of it, built
 * from the TV's calls, to pair TVs and drive them. TV side: POST /api/v1/claim, /claim/poll, /pair
 * and /sync (Bearer device token; long-polls up to "wait" seconds), GET /files/NAME. Host side
 * (what a host does on the dashboard), POST /admin/... with a JSON body:
 *   add {code, name}            add the TV showing that code
 *   pairing-code {}             hand out a pairing code -> {code}
 *   config {tv, config}         set a TV's config (dashboard config keys)
 *   pin {tv, pin}               set a TV's host PIN
 *   command {tv, type, text, minutes} queue a command -> {id}
 *   file {name, path}           serve a file (image, APK) as /files/NAME -> {url, sha256}
 *   update {tv, version_code, url, sha256} offer an app update, until the TV reports that version
 *   GET /admin/tvs              what each TV reported: status, acks, usage
 * "tv" is a TV's name or token; without it the last TV paired. Every report is printed.
 * Start: mvn -q compile exec:java -Dexec.mainClass=dashboard.DashboardServer -Dexec.classpathScope=compile -Ddashboard.port=8090
 */
package dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardServer {
    /** One TV on the dashboard. */
    public static final class Tv {
        public final String token;
        public String name;
        public JSONObject config;
        public String configVersion = "";
        public JSONObject pin;
        public JSONObject update;
        /** True once the update offer has ended a long-poll's wait; it stays in replies until installed. */
        public boolean updateSent;
        /** Bumped by each /sync: a waiting sync with an older number was cut short by the TV. */
        public int polls;
        public final List<JSONObject> queued = new ArrayList<>();
        public JSONObject status;
        public final JSONArray acks = new JSONArray();
        public final JSONArray usage = new JSONArray();
        private final Set<String> usageSeen = new HashSet<>();

        Tv(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Tv> tvs = new LinkedHashMap<>();
    /** TV-side codes: code -> {secret, name, token once added}. */
    private final Map<String, JSONObject> claims = new HashMap<>();
    private final List<String> pairingCodes = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private Tv last;
    private int nextCommand = 1;

    public DashboardServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws Exception {
        DashboardServer server = new DashboardServer(Integer.getInteger("dashboard.port", 8090));
        System.out.println("Dashboard stand-in on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange ex) throws Exception {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                reply = files.get(path.substring(7));
                type = "application/octet-stream";
                if (reply == null) {
                    throw new IllegalArgumentException("No such file");
                }
            } else {
                byte[] raw = ex.getRequestBody().readAllBytes();
                JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                reply = route(path, body, auth == null ? "" : auth.replaceFirst("^Bearer ", "")).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (SecurityException e) {
            status = 401;
            reply = new JSONObject().put("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject().put("error", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject route(String path, JSONObject body, String token) throws Exception {
        switch (path) {
            case "/api/v1/claim":
                return claim(body.optString("name"));
            case "/api/v1/claim/poll":
                return poll(body.optString("secret"));
            case "/api/v1/pair":
                return new JSONObject().put("token", pair(body.optString("code").trim(), body.optString("name")).token);
            case "/api/v1/sync":
                return sync(token, body);
            case "/admin/add":
                return new JSONObject().put("token", addTv(body.optString("code"), body.optString("name")).token);
            case "/admin/pairing-code":
                return new JSONObject().put("code", pairingCode());
            case "/admin/config":
                setConfig(body.optString("tv"), body.getJSONObject("config"));
                return new JSONObject().put("ok", true);
            case "/admin/pin":
                setPin(body.optString("tv"), body.getString("pin"));
                return new JSONObject().put("ok", true);
            case "/admin/command":
                return new JSONObject().put("id", queueCommand(body.optString("tv"), body));
            case "/admin/file": {
                String name = body.getString("name");
                String sha = addFile(name, Files.readAllBytes(Paths.get(body.getString("path"))));
                return new JSONObject().put("url", "/files/" + name).put("sha256", sha);
            }
            case "/admin/update":
                offerUpdate(body.optString("tv"), body.getLong("version_code"), body.getString("url"), body.getString("sha256"));
                return new JSONObject().put("ok", true);
            case "/admin/tvs": {
                JSONObject out = new JSONObject();
                synchronized (this) {
                    for (Tv tv : tvs.values()) {
                        out.put(tv.name, new JSONObject().put("status", tv.status).put("acks", tv.acks).put("usage", tv.usage));
                    }
                }
                return out;
            }
            default:
                throw new IllegalArgumentException("Not found");
        }
    }

    private String code() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    public synchronized JSONObject claim(String name) throws Exception {
        String code = code();
        String secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        claims.put(code, new JSONObject().put("secret", secret).put("name", name).put("token", ""));
        return new JSONObject().put("code", code).put("secret", secret).put("expires_in", 1800);
    }

    public synchronized JSONObject poll(String secret) throws Exception {
        for (JSONObject claim : claims.values()) {
            if (claim.getString("secret").equals(secret)) {
                return new JSONObject().put("token", claim.getString("token")).put("name", claim.getString("name"));
            }
        }
        throw new IllegalArgumentException("Unknown or expired code");
    }

    /** The host adds the TV that shows this code. */
    public synchronized Tv addTv(String code, String name) throws Exception {
        JSONObject claim = claims.get(code.replace(" ", ""));
        if (claim == null) {
            throw new IllegalArgumentException("No TV shows the code " + code);
        }
        Tv tv = newTv(name.isEmpty() ? claim.getString("name") : name);
        claim.put("token", tv.token).put("name", tv.name);
        return tv;
    }

    public synchronized String pairingCode() {
        String code = code();
        pairingCodes.add(code);
        return code;
    }

    public synchronized Tv pair(String code, String name) {
        if (!pairingCodes.remove(code)) {
            throw new IllegalArgumentException("Unknown pairing code");
        }
        return newTv(name);
    }

    private Tv newTv(String name) {
        Tv tv = new Tv(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()), name);
        tvs.put(tv.token, tv);
        last = tv;
        System.out.println("TV paired: " + name);
        return tv;
    }

    public synchronized Tv tv(String nameOrToken) {
        if (nameOrToken == null || nameOrToken.isEmpty()) {
            return last;
        }
        for (Tv tv : tvs.values()) {
            if (tv.name.equals(nameOrToken) || tv.token.equals(nameOrToken)) {
                return tv;
            }
        }
        throw new IllegalArgumentException("No such TV");
    }

    public synchronized void setConfig(String tv, JSONObject config) throws Exception {
        Tv target = tv(tv);
        target.config = config;
        target.configVersion = sha256(config.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        notifyAll();
    }

    public synchronized void setPin(String tv, String pin) throws Exception {
        String salt = Long.toHexString(random.nextLong());
        tv(tv).pin = new JSONObject().put("salt", salt).put("hash", sha256((salt + pin).getBytes(StandardCharsets.UTF_8)));
        notifyAll();
    }

    public synchronized int queueCommand(String tv, JSONObject command) throws Exception {
        int id = nextCommand++;
        JSONObject queued = new JSONObject().put("id", id).put("type", command.getString("type"));
        for (String key : new String[]{"text", "minutes"}) {
            if (command.has(key)) {
                queued.put(key, command.get(key));
            }
        }
        tv(tv).queued.add(queued);
        notifyAll();
        return id;
    }

    public synchronized String addFile(String name, byte[] bytes) throws Exception {
        files.put(name, bytes);
        return sha256(bytes);
    }

    public synchronized void offerUpdate(String tv, long versionCode, String url, String sha256) throws Exception {
        Tv target = tv(tv);
        target.update = new JSONObject().put("version_code", versionCode).put("url", url).put("sha256", sha256);
        target.updateSent = false;
        notifyAll();
    }

    private synchronized JSONObject sync(String token, JSONObject body) throws Exception {
        Tv tv = tvs.get(token);
        if (tv == null) {
            throw new SecurityException("Unknown device token");
        }
        tv.status = body.optJSONObject("status");
        int poll = ++tv.polls;
        notifyAll();
        if (tv.update != null && tv.status != null && tv.status.optLong("app_version_code") >= tv.update.getLong("version_code")) {
            tv.update = null;
        }
        JSONArray acks = body.optJSONArray("acks");
        JSONArray usage = body.optJSONArray("usage");
        for (int i = 0; acks != null && i < acks.length(); i++) {
            tv.acks.put(acks.get(i));
            System.out.println(tv.name + " ack: " + acks.get(i));
        }
        for (int i = 0; usage != null && i < usage.length(); i++) {
            JSONObject entry = usage.getJSONObject(i);
            if (!tv.usageSeen.add(entry.optString("package") + "@" + entry.optLong("start"))) {
                continue;
            }
            tv.usage.put(entry);
            System.out.println(tv.name + " usage: " + entry);
        }
        System.out.println(tv.name + " status: " + tv.status);
        long until = System.currentTimeMillis() + body.optInt("wait") * 1000L;
        while (poll == tv.polls && !hasNews(tv) && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        JSONObject reply = new JSONObject();
        if (poll != tv.polls) {
            return reply;
        }
        String version = tv.status == null ? "" : tv.status.optString("config_version");
        if (tv.config != null && !tv.configVersion.equals(version)) {
            reply.put("config", tv.config).put("config_version", tv.configVersion);
        }
        if (tv.pin != null) {
            reply.put("pin", tv.pin);
            tv.pin = null;
        }
        reply.put("commands", new JSONArray(tv.queued));
        tv.queued.clear();
        if (tv.update != null) {
            reply.put("update", tv.update);
            tv.updateSent = true;
        }
        return reply;
    }

    private boolean hasNews(Tv tv) {
        String version = tv.status == null ? "" : tv.status.optString("config_version");
        return (tv.config != null && !tv.configVersion.equals(version)) || tv.pin != null || !tv.queued.isEmpty() || (tv.update != null && !tv.updateSent);
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
