/*
 * Test helpers that call the servers directly over HttpURLConnection, sending the application id
 * and master key from the shared config with every request. parse builds URLs on the configured
 * server, find queries with a where clause, and create, deleteAll, forget and signUp build on
 * these to give each test a known starting state. Every failure, including an HTTP error status,
 * surfaces as an exception, so a setup step that cannot reach the servers fails the test at once.
 */
package com.lanvaza.apparent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

/**
 * The tests' own side of the servers that services/start runs: Parse Server's REST API with the
 * master key from services/parse.json, and the planner stand-in's connect call.
 */
public class Backend {
    /**
     * Read once when the class loads, from a path relative to the working directory; a missing or
     * malformed file makes class initialisation fail, which fails every test that touches Backend.
     */
    static final JSONObject CONFIG = read();

    private static JSONObject read() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get("services/parse.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject parse(String method, String path, Object body) {
        try {
            return call(method, CONFIG.getString("serverURL") + path, body, "application/json");
        } catch (Exception e) {
            // Keeps the method and path in the message so a failing call shows which request it
            // was.
            throw new IllegalStateException(method + " " + path, e);
        }
    }

    public static JSONArray find(String className, JSONObject where) {
        try {
            // Parse serves its built-in user and installation classes under their own endpoints
            // rather than under /classes.
            String base = className.equals("_User") ? "/users" : className.equals("_Installation") ? "/installations" : "/classes/" + className;
            // The where clause is JSON, URL-encoded into the query string; only the answer's
            // results array is returned, empty when nothing matches.
            return parse("GET", base + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    public static String create(String className, JSONObject fields) throws Exception {
        return parse("POST", "/classes/" + className, fields).getString("objectId");
    }

    public static void deleteAll(String className, JSONObject where) throws Exception {
        JSONArray found = find(className, where);
        // One DELETE per object found; an empty match sends nothing.
        for (int i = 0; i < found.length(); i++) {
            parse("DELETE", "/classes/" + className + "/" + found.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Removes the user of that name and the Parent records that point at it, so a test starts anew. */
    public static void forget(String username) throws Exception {
        JSONArray users = find("_User", new JSONObject().put("username", username));
        for (int i = 0; i < users.length(); i++) {
            String id = users.getJSONObject(i).getString("objectId");
            deleteAll("Parent", new JSONObject().put("user", pointer("_User", id)));
            parse("DELETE", "/users/" + id, null);
        }
    }

    /** A Parse user with this name and password, as the planner's sign-up would leave it; its objectId. */
    public static String signUp(String username, String password) throws Exception {
        // Deleting any earlier user of this name first means each run signs up a fresh user and
        // gets its new objectId.
        forget(username);
        return parse("POST", "/users", new JSONObject().put("username", username).put("password", password)).getString("objectId");
    }

    /** A Parse user linked by the planner stand-in, as after a first login; its objectId. */
    public static String linkedParent(String username, String password) throws Exception {
        String id = signUp(username, password);
        // The connect answer is ignored, but an error status still throws from call and fails the
        // setup.
        call("POST", "http://localhost:8089/api/parent/connect",
                new JSONObject().put("username", username).put("password", password).put("parseUserId", id), "application/json");
        return id;
    }

    static JSONObject call(String method, String url, Object body, String type) throws IOException, org.json.JSONException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", CONFIG.getString("appId"));
        http.setRequestProperty("X-Parse-Master-Key", CONFIG.getString("masterKey"));
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", type);
            try (OutputStream out = http.getOutputStream()) {
                // A byte array is sent as is, for file uploads; anything else is sent as the UTF-8
                // bytes of its string form, which for a JSONObject is its JSON text.
                out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        // Statuses of 400 and above are read from the error stream, because HttpURLConnection's
        // getInputStream throws for them.
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
             Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty body reads as {} so the JSON parse still succeeds.
            String answer = text.hasNext() ? text.next() : "{}";
            if (status >= 400) {
                throw new IOException(status + " " + answer);
            }
            return new JSONObject(answer);
        }
    }
}
