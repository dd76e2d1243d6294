/*
 * Serves the phone settings page from SettingsServer around each test and calls it over HTTP as a
 * host's phone would. Each request runs on a pool thread while the calling thread idles the main
 * looper, so handlers that hand work to the main thread can finish and reply. Signing in with the
 * host PIN returns a token that is then sent as a Bearer header for settings and commands. The
 * tests cover the page itself, the lockout after wrong PINs, settings and commands reaching the
 * launcher, and refusal when no valid token is given.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.actions.KioskActions;
import app.actions.SettingsServer;

/** The phone settings page on port 8080, used from a client on this machine as a host's phone. */
public class PhonePageTest extends HomeTestBase {
    private SettingsServer server;

    @Before
    public void startPage() {
        // Started before each test and stopped after it, so that port 8080 is free again for the
        // next test.
        server = new SettingsServer(launcher);
        server.start();
    }

    @After
    public void stopPage() {
        server.stop();
    }

    /** Status code and body of a request, made off the main thread while the main thread runs. */
    private String[] request(String method, String path, String token, JSONObject body) throws Exception {
        // The request must not run on the calling thread, because that thread has to keep idling
        // the main looper while the server answers.
        CompletableFuture<String[]> reply = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
                conn.setRequestMethod(method);
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // For codes other than 200 the body is read from the error stream, since
                // HttpURLConnection throws when getInputStream is called on an error status.
                InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Polls every 10 ms and idles the main looper each time, until the server's reply
        // completes the future.
        while (!reply.isDone()) {
            Thread.sleep(10);
            idle();
        }
        return reply.get();
    }

    private String signIn(String pin) throws Exception {
        String[] reply = request("POST", "/api/login", null, new JSONObject().put("pin", pin));
        // Returns the token on a 200 reply and the error text otherwise; for example a wrong PIN
        // gives "Wrong PIN".
        return new JSONObject(reply[1]).optString(reply[0].equals("200") ? "token" : "error");
    }

    @Test
    public void pageLoadsAndSignInNeedsTheHostPin() throws Exception {
        String page = request("GET", "/", null, null)[1];
        assertTrue(page.contains("<h1>TV settings</h1>"));
        assertTrue("the form reloads after a command", page.contains("msg(j.message);api('/api/settings').then(show)"));
        assertEquals("Wrong PIN", signIn("0000"));
        // Together with the first try this makes four wrong PINs, after which the fifth try is
        // told to wait.
        for (int i = 0; i < 3; i++) {
            signIn("0000");
        }
        assertTrue(signIn("0000").startsWith("Too many wrong PINs. Try again in "));
        // While the lockout lasts even the correct PIN is refused.
        assertTrue(signIn("1234").startsWith("Too many wrong PINs."));
    }

    @Test
    public void signedInHostChangesSettingsAndRunsCommands() throws Exception {
        String token = signIn("1234");
        // The token is 64 characters long.
        assertEquals(64, token.length());
        JSONObject settings = new JSONObject(request("GET", "/api/settings", token, null)[1]);
        assertEquals("Anna", settings.getJSONObject("config").getString("guest_name"));
        request("POST", "/api/settings", token, new JSONObject().put("guest_name", "Ben").put("wifi_ssid", "Casa-5G"));
        assertEquals("Casa-5G", KioskActions.configInstance.getConfig().wifiSsid);
        // The settings change reaches the screen through the main looper, so it has to run before
        // the texts are read.
        idle();
        assertTrue(texts().contains("Welcome, Ben"));
        assertTrue(texts().contains("Casa-5G"));
        JSONObject result = new JSONObject(request("POST", "/api/command", token, new JSONObject().put("type", "lock"))[1]);
        assertTrue(result.getBoolean("ok"));
        assertTrue(KioskActions.configInstance.getConfig().locked);
        // An unknown command type is refused with 400 rather than acknowledged as a failure.
        assertEquals("400", request("POST", "/api/command", token, new JSONObject().put("type", "dance"))[0]);
    }

    @Test
    public void requestsWithoutAValidSignInAreRefused() throws Exception {
        String[] reply = request("POST", "/api/command", "forged", new JSONObject().put("type", "unlock"));
        assertEquals("401", reply[0]);
        assertEquals("401", request("GET", "/api/settings", null, null)[0]);
        // The refused command had no effect, so the TV stays unlocked.
        assertFalse(KioskActions.configInstance.getConfig().locked);
    }
}
