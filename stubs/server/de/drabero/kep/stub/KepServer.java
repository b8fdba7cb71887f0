/*
 * Serves all four endpoints from one context at the base path, and the last path segment of the
 * request picks the handler. An unknown endpoint gets a 404 with no body. Handlers run under the
 * instance lock, as does status(), so the test thread reads sessions and statuses consistently.
 * get_shipment and set_status succeed only with an "id" that login returned. set_status_test
 * checks requests the same way but records nothing, so a parcel drops out of later get_shipment
 * answers only after set_status.
 */
package de.drabero.kep.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the firm's web server, which can't be had here: login.php, get_shipment.php,
 * set_status.php and set_status_test.php under the base address that Globals reads from the
 * system property "kep.api", on this machine's loopback. Users and the tours' parcels come from a
 * data file (stubs/server/kep-data.json); sessions and recorded statuses live in memory until the
 * server stops. Requests are form posts, every answer is JSON.
 */
public class KepServer {

    public static final String DATA_FILE = "stubs/server/kep-data.json";

    private final HttpServer http;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, JSONArray> tours = new HashMap<>();
    private final Set<String> parcels = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, JSONObject> statuses = new HashMap<>();

    /** Starts a server with the data file's users and parcels at the given base address. */
    public static KepServer start(String baseUrl) throws IOException, JSONException {
        return new KepServer(URI.create(baseUrl), new JSONObject(new String(
                Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
    }

    private KepServer(URI base, JSONObject data) throws IOException, JSONException {
        JSONObject userData = data.getJSONObject("users");
        for (Iterator<String> names = userData.keys(); names.hasNext(); ) {
            String name = names.next();
            users.put(name, userData.getString(name));
        }
        JSONObject tourData = data.getJSONObject("tours");
        for (Iterator<String> tourNames = tourData.keys(); tourNames.hasNext(); ) {
            String tour = tourNames.next();
            JSONArray tourParcels = tourData.getJSONArray(tour);
            tours.put(tour, tourParcels);
            for (int i = 0; i < tourParcels.length(); i++) {
                parcels.add(tourParcels.getJSONObject(i).getString("Colli"));
            }
        }

        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext(base.getPath(), this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The status entry recorded for a parcel by set_status.php, or null. */
    public synchronized JSONObject status(String colli) {
        return statuses.get(colli);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        JSONObject answer;
        try {
            answer = answer(endpoint, form);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "login.php":
                return login(form);
            case "get_shipment.php":
                return getShipment(form);
            case "set_status.php":
                return setStatus(form, true);
            case "set_status_test.php":
                return setStatus(form, false);
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        String pw = users.get(form.get("name"));
        if (!md5("!" + today + "!KEPAPP!").equals(form.get("sec")) || pw == null || !pw.equals(form.get("pw"))) {
            return new JSONObject().put("LOGIN", "ERROR");
        }
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        return new JSONObject().put("LOGIN", "OK").put("ID", id);
    }

    /** The tour's parcels that have no recorded status yet; an unknown tour has none. */
    private JSONObject getShipment(Map<String, String> form) throws JSONException {
        if (!sessions.contains(form.get("id"))) {
            return new JSONObject().put("GET_SHIPMENT", "ERROR");
        }
        JSONArray open = new JSONArray();
        JSONArray tourParcels = tours.getOrDefault(form.get("tour"), new JSONArray());
        for (int i = 0; i < tourParcels.length(); i++) {
            JSONObject parcel = tourParcels.getJSONObject(i);
            if (!statuses.containsKey(parcel.getString("Colli"))) {
                open.put(parcel);
            }
        }
        return new JSONObject().put("GET_SHIPMENT", "OK").put("DATA", open);
    }

    /** Checks the session and that every entry names a known parcel; records only when asked. */
    private JSONObject setStatus(Map<String, String> form, boolean record) throws JSONException {
        JSONArray data;
        try {
            data = new JSONArray(form.getOrDefault("data", ""));
        } catch (JSONException e) {
            return new JSONObject().put("SET_STATUS", "ERROR");
        }
        boolean valid = sessions.contains(form.get("id")) && data.length() > 0;
        for (int i = 0; valid && i < data.length(); i++) {
            valid = parcels.contains(data.getJSONObject(i).optString("colli"));
        }
        if (!valid) {
            return new JSONObject().put("SET_STATUS", "ERROR");
        }
        for (int i = 0; record && i < data.length(); i++) {
            statuses.put(data.getJSONObject(i).getString("colli"), data.getJSONObject(i));
        }
        return new JSONObject().put("SET_STATUS", "OK");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
