/*
 * Holds a request's name, path, headers, parameters and raw body, and can parse that body as a
 * JSON object.
 */
package app.actions;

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
        o.c_2.e(path, "path");
        this.name = title;
        this.path = path;
        this.headers = headers;
        this.params = parameters;
        this.body = body;
    }

    public final JSONObject toJson() throws JSONException {
        // An empty body gives an empty object rather than a parse error. Otherwise the bytes are
        // decoded with s.a_2.a, and malformed text throws JSONException.
        return this.body.length == 0 ? new JSONObject() : new JSONObject(new String(this.body, s.a_2.a));
    }
}
