/*
 * Holds a request's name, path, headers, parameters and raw body, and can parse that body as a
 * JSON object.
 */
package app.actions;

import app.checks.Checks;
import kotlin.text.Charsets;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseData {
    public final HashMap headers;
    public final String name;
    public final String path;
    public final HashMap params;
    public final byte[] body;

    public ResponseData(String title, String path, HashMap headers, HashMap parameters, byte[] body) {
        // Only path is checked here; the other arguments are stored as given.
        Checks.checkParameter(path, "path");
        this.name = title;
        this.path = path;
        this.headers = headers;
        this.params = parameters;
        this.body = body;
    }

    public final JSONObject toJson() throws JSONException {
        // An empty body gives an empty object rather than a parse error. Otherwise the bytes are
        // decoded with Charsets.UTF_8, and malformed text throws JSONException.
        return this.body.length == 0 ? new JSONObject() : new JSONObject(new String(this.body, Charsets.UTF_8));
    }
}
