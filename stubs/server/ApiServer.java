// Stand-in for the app's own API server (R.string.url_api, url_images and the url_* web pages):
// a small working replacement served by LocalServer. It keeps everything in memory.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's API: every request is a form POST (multipart for add/image) to /api/&lt;command&gt; with
 * os, package, version, feature, command, uid, pid, mid and pwd, where pwd must be the SHA-1 hex of
 * "API_SALT_PLACEHOLDER" + pid + mid + uid (RequestBuilder's signature; the salt is the app's own
 * literal, nothing from the absent "configs"). A request with a wrong signature or command gets
 * {"status":"DENIED"}. Answers are the JSON the app's parsers read (app.api.model, ChatMessage,
 * CouponCache):
 * <ul>
 * <li>get/reviews, add/review (stores or edits the user's review of the place), add/review/helpfulness
 *     (one vote per user: 1 helpful, 0 neutral, -1 spam);</li>
 * <li>add/image (multipart field "picture"; the place gets a new 2-letter code, served at
 *     /images/&lt;pid&gt;/&lt;code&gt;), get/images, add/image/helpfulness;</li>
 * <li>get/profile (built from what that user and device posted), get/profile/import (moves the
 *     device's reviews and photos to the signed-in user);</li>
 * <li>add/place, add/suggestion, get/updates (places and changes after the app's database version
 *     "dbversion");</li>
 * <li>deals, add/purchase, get/messages, add/message.</li>
 * </ul>
 * Users are the uid strings the app sends; the server numbers them (Review.uid and the profile id are
 * those numbers). get/reviews also carries a place's details where the samples have them: time zone
 * (standard offset in hours), daylight flag, elevation in feet and website in "data", and the
 * alternative locations (micro-degrees and a title) in "locations". Sample reviews, photos, deals and
 * place details for the sample campgrounds come from
 * stubs/server/sample-data.json (path relative to the project directory, or the system property
 * "server.data"). {@link #reset()} empties everything and reloads the samples; {@link #received}
 * lists the commands answered since.
 */
public final class ApiServer {
    private static final String SALT = "API_SALT_PLACEHOLDER";
    private static final Map<String, Integer> userNumbers = new HashMap<>();
    private static final Map<Integer, String> userNames = new HashMap<>();
    private static final List<JSONObject> reviews = new ArrayList<>();
    private static final List<JSONObject> photos = new ArrayList<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private static final Map<String, Integer> votes = new HashMap<>();
    private static final List<JSONObject> changes = new ArrayList<>();
    private static final List<JSONObject> suggestions = new ArrayList<>();
    private static final List<JSONObject> messages = new ArrayList<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static final Map<Integer, JSONObject> deals = new HashMap<>();
    private static final Map<Integer, JSONObject> details = new HashMap<>();
    /** The commands received since the last reset, in order (for tests and the start command). */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static int nextId = 1, nextPlaceId = 9000000, nextMessageId, version;

    private ApiServer() {}

    static void register() {
        reset();
        LocalServer.register("/api/", ApiServer::api);
        LocalServer.register("/images/", ApiServer::image);
        LocalServer.register("/web/", ApiServer::web);
    }

    /** The purchases add/purchase recorded (for tests). */
    public static synchronized List<JSONObject> recordedPurchases() {
        return new ArrayList<>(purchases);
    }

    /** Forgets everything posted and reloads the sample data. */
    public static synchronized void reset() {
        received.clear();
        userNumbers.clear();
        userNames.clear();
        reviews.clear();
        photos.clear();
        pictures.clear();
        votes.clear();
        changes.clear();
        suggestions.clear();
        messages.clear();
        purchases.clear();
        deals.clear();
        details.clear();
        nextId = 1;
        nextPlaceId = 9000000;
        // above the ids of the messages the sample database ships with
        nextMessageId = 1000;
        version = 0;
        Path file = Paths.get(System.getProperty("server.data", "stubs/server/sample-data.json"));
        if (!Files.isRegularFile(file)) return;
        try {
            JSONObject sample = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            version = sample.optInt("version");
            JSONArray list = sample.optJSONArray("reviews");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                addReview(r.getString("uid"), r.getInt("pid"), r.getString("user"), r.getInt("rate"),
                        r.getString("title"), r.getString("review"), r.getInt("rating"), r.getString("date"));
            }
            JSONObject d = sample.optJSONObject("deals");
            for (Iterator<String> keys = d != null ? d.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                deals.put(Integer.parseInt(key), d.getJSONObject(key));
            }
            JSONObject p = sample.optJSONObject("places");
            for (Iterator<String> keys = p != null ? p.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                details.put(Integer.parseInt(key), p.getJSONObject(key));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("sample-data.json", e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int user(String uid) {
        return userNumbers.computeIfAbsent(uid, k -> userNumbers.size() + 1);
    }

    private static JSONObject ok(String message) throws JSONException {
        JSONObject json = new JSONObject().put("status", "OK");
        return message != null ? json.put("message", message) : json;
    }

    // ----------------------------------------------------------------------------------- HTTP

    private static void api(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/api/".length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(LocalServer.body(exchange), type, form, files);
        } else {
            form.putAll(LocalServer.form(exchange));
        }
        String answer;
        try {
            answer = answer(command, form, files).toString();
        } catch (JSONException | RuntimeException e) {
            answer = "{\"status\":\"ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        LocalServer.send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static void image(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (ApiServer.class) {
            bytes = pictures.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        }
        if (bytes == null) LocalServer.send(exchange, 404, "text/plain", "no such picture");
        else LocalServer.send(exchange, 200, "image/jpeg", bytes);
    }

    /** The web pages the app opens (claim, deal, faq, pro, privacy, terms), built from the data. */
    private static void web(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/web/".length());
        Map<String, String> query = LocalServer.query(exchange);
        String body;
        synchronized (ApiServer.class) {
            switch (page) {
                case "claim":
                    body = "<h1>Claim this place</h1><p>Place " + escape(query.get("id")) + "</p>";
                    break;
                case "deal":
                    JSONObject deal = deals.get(Integer.parseInt(query.getOrDefault("id", "0")));
                    body = deal != null ? "<h1>" + escape(deal.optString("t")) + "</h1>" : "<h1>No deal</h1>";
                    break;
                case "faq":
                case "pro":
                    body = "<h1>" + page.toUpperCase(Locale.US) + "</h1><p>Version: " + escape(query.get("feature")) + "</p>";
                    break;
                default:
                    body = "<h1>" + escape(page) + "</h1>";
            }
        }
        LocalServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------------------- commands

    static synchronized JSONObject answer(String command, Map<String, String> form, Map<String, byte[]> files) throws JSONException {
        String uid = form.getOrDefault("uid", ""), pidText = form.getOrDefault("pid", "");
        String mid = form.getOrDefault("mid", "");
        if (!command.equals(form.get("command")) || mid.isEmpty() || !sha1Hex(SALT + pidText + mid + uid).equals(form.get("pwd")))
            return new JSONObject().put("status", "DENIED").put("message", "The request signature is not valid.");
        received.add(command);
        int pid = pidText.matches("-?\\d+") ? Integer.parseInt(pidText) : 0;
        int me = user(uid);
        switch (command) {
            case "get/reviews":
                return placeReviews(pid, me);
            case "add/review": {
                JSONObject own = null;
                for (JSONObject r : reviews) if (r.getInt("pid") == pid && r.getInt("uid") == me) own = r;
                if (own == null) {
                    addReview(uid, pid, form.get("user"), Integer.parseInt(form.get("rate")), form.get("title"),
                            form.get("review"), Integer.parseInt(form.get("rating")), now());
                } else {
                    own.put("user", form.get("user")).put("rate", Integer.parseInt(form.get("rate")))
                            .put("title", form.get("title")).put("review", form.get("review"))
                            .put("rating", Integer.parseInt(form.get("rating"))).put("date", now());
                }
                userNames.put(me, form.get("user"));
                return placeReviews(pid, me);
            }
            case "add/review/helpfulness":
                return vote(reviews, "r", Integer.parseInt(form.get("id")), me, Integer.parseInt(form.get("value")))
                        ? ok(null) : new JSONObject().put("status", "NOT_FOUND");
            case "add/image": {
                byte[] picture = files.get("picture");
                if (picture == null || picture.length == 0)
                    return new JSONObject().put("status", "NO_PICTURE!").put("message", "No picture was received.");
                int count = 0;
                for (JSONObject p : photos) if (p.getInt("pid") == pid) count++;
                String code = "" + (char) ('a' + count / 26 % 26) + (char) ('a' + count % 26);
                photos.add(new JSONObject().put("id", nextId++).put("pid", pid).put("num", code).put("owner", me)
                        .put("status", 0).put("helpful", 0).put("date", now()));
                pictures.put(pid + "/" + code, picture);
                return ok("Thank you, your photo was added.");
            }
            case "get/images":
                return placePhotos(pid, me);
            case "add/image/helpfulness":
                vote(photos, "p", Integer.parseInt(form.get("id")), me, Integer.parseInt(form.get("value")));
                return placePhotos(pid, me);
            case "get/profile":
                return profile(me, uid, form);
            case "get/profile/import": {
                int device = user(form.getOrDefault("did", ""));
                int moved = 0;
                for (JSONObject r : reviews) if (r.getInt("uid") == device && device != me) { r.put("uid", me); moved++; }
                for (JSONObject p : photos) if (p.getInt("owner") == device && device != me) { p.put("owner", me); moved++; }
                return ok(moved == 1 ? "1 item was moved to your profile." : moved + " items were moved to your profile.");
            }
            case "add/place": {
                int id = Math.max(nextPlaceId, pid + 1);
                nextPlaceId = id + 1;
                // a new place is listed as pending review (status 2) until someone checks it
                JSONObject place = placeFields(form).put("id", id).put("status", 2).put("pictures", "");
                changes.add(new JSONObject().put("serial", ++version).put("place", place));
                return ok("Thank you, the place was added.").put("places", new JSONArray().put(place));
            }
            case "add/suggestion": {
                JSONObject fields = placeFields(form);
                suggestions.add(new JSONObject().put("pid", pid).put("uid", me).put("fields", fields).put("comment", form.get("comment")));
                if (fields.length() > 0) changes.add(new JSONObject().put("serial", ++version).put("pid", pid).put("update", fields));
                return ok("Thank you for the suggestion.").put("update", new JSONObject().put(String.valueOf(pid), fields));
            }
            case "get/updates":
                return updates(form.get("dbversion"), form.get("state"));
            case "deals": {
                JSONObject found = new JSONObject(), promos = new JSONObject();
                JSONArray ids = new JSONArray(form.getOrDefault("data", "[]"));
                List<Integer> asked = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    asked.add(ids.getInt(i));
                    if (deals.containsKey(ids.getInt(i))) found.put(String.valueOf(ids.getInt(i)), deals.get(ids.getInt(i)));
                }
                // the first park with a deal that is not on the page is promoted at its top (index 0)
                for (Integer id : new java.util.TreeSet<>(deals.keySet()))
                    if (!asked.isEmpty() && !asked.contains(id) && promos.length() == 0)
                        promos.put("0", new JSONObject().put("id", id).put("promo", deals.get(id)));
                return ok(null).put("deals", found).put("promos", promos);
            }
            case "add/purchase":
                for (JSONObject p : purchases)
                    if (p.getString("ordernum").equals(form.get("ordernum"))) return ok("The purchase is already recorded.");
                purchases.add(new JSONObject().put("uid", me).put("ordernum", form.get("ordernum"))
                        .put("ordersku", form.get("ordersku")).put("time", form.get("time")).put("data", form.get("data")));
                return ok("The purchase was recorded.");
            case "add/message":
                messages.add(new JSONObject().put("id", nextMessageId++).put("itemid", pid).put("user", me).put("sender", 1)
                        .put("message", form.get("message")).put("created_at", now()).put("updated_at", now()));
                // falls through: the answer carries the messages the app does not have yet
            case "get/messages": {
                int last = Integer.parseInt(form.getOrDefault("last", "0"));
                JSONArray list = new JSONArray();
                for (JSONObject m : messages)
                    if (m.getInt("itemid") == pid && m.getInt("user") == me && m.getInt("id") > last)
                        list.put(new JSONObject(m, new String[] {"id", "itemid", "sender", "message", "created_at", "updated_at"}));
                return ok(null).put("messages", list);
            }
            default:
                return new JSONObject().put("status", "UNKNOWN_COMMAND").put("message", "Unknown command " + command);
        }
    }

    private static void addReview(String uid, int pid, String user, int rate, String title, String text, int rating, String date) throws JSONException {
        int number = user(uid);
        userNames.put(number, user);
        reviews.add(new JSONObject().put("id", nextId++).put("uid", number).put("pid", pid).put("user", user)
                .put("date", date).put("rate", rate).put("title", title).put("review", text)
                .put("response", JSONObject.NULL).put("rating", rating)
                .put("status", 0).put("helpful", 0));
    }

    /** Records a user's vote on a review ("r") or photo ("p") and recounts it; false if no such item. */
    private static boolean vote(List<JSONObject> items, String kind, int id, int user, int value) throws JSONException {
        for (JSONObject item : items) {
            if (item.getInt("id") != id) continue;
            votes.put(kind + id + "/" + user, value);
            int helpful = 0, spam = 0;
            for (Map.Entry<String, Integer> v : votes.entrySet()) {
                if (!v.getKey().startsWith(kind + id + "/")) continue;
                if (v.getValue() > 0) helpful++;
                if (v.getValue() < 0) spam++;
            }
            item.put("helpful", helpful).put("status", spam > helpful ? -1 : 0);
            return true;
        }
        return false;
    }

    /** A review's pictures are the codes of the photos its writer uploaded for that place. */
    private static JSONObject review(JSONObject r, int me) throws JSONException {
        StringBuilder codes = new StringBuilder();
        for (JSONObject p : photos) if (p.getInt("pid") == r.getInt("pid") && p.getInt("owner") == r.getInt("uid")) codes.append(p.getString("num"));
        return new JSONObject(r, new String[] {"id", "uid", "pid", "user", "date", "rate", "title", "review", "response",
                "rating", "status", "helpful"}).put("pictures", codes.toString()).put("edit", r.getInt("uid") == me);
    }

    private static JSONObject photo(JSONObject p, int me) throws JSONException {
        return new JSONObject(p, new String[] {"id", "pid", "num", "status", "helpful", "date"}).put("edit", p.getInt("owner") == me);
    }

    private static JSONObject placeReviews(int pid, int me) throws JSONException {
        JSONArray list = new JSONArray();
        int rated = 0, sum = 0;
        for (JSONObject r : reviews) {
            if (r.getInt("pid") != pid) continue;
            list.put(review(r, me));
            if (r.getInt("rating") > 0) { rated++; sum += r.getInt("rating"); }
        }
        StringBuilder codes = new StringBuilder();
        for (JSONObject p : photos) if (p.getInt("pid") == pid) codes.append(p.getString("num"));
        JSONObject data = new JSONObject().put("pictures", codes.toString()).put("votes", rated);
        JSONObject answer = ok(null).put("reviews", list).put("data", data);
        if (rated > 0) {
            // stars and rating are both tenths of a star
            data.put("stars", Math.round((float) sum / rated));
            answer.put("info", new JSONObject().put("Average rating", String.format(Locale.US, "%.1f of 5", sum / 10.0 / rated)));
        }
        if (deals.containsKey(pid)) answer.put("deal", deals.get(pid));
        JSONObject place = details.get(pid);
        if (place != null) {
            for (String key : new String[] {"timezone", "daylight", "elevation", "website"}) data.putOpt(key, place.opt(key));
            answer.putOpt("locations", place.optJSONArray("locations"));
        }
        return answer;
    }

    private static JSONObject placePhotos(int pid, int me) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject p : photos) if (p.getInt("pid") == pid) list.put(photo(p, me));
        return ok(null).put("photos", list);
    }

    private static JSONObject profile(int me, String uid, Map<String, String> form) throws JSONException {
        String name = form.get("name");
        int profileId = Integer.parseInt(form.getOrDefault("profile", "0"));
        if (profileId == 0 && name != null && !name.isEmpty() && !"null".equals(name)) userNames.put(me, name);
        int who = profileId == 0 ? me : profileId;
        JSONObject user = items(who, me);
        int suggested = 0;
        for (JSONObject s : suggestions) if (s.getInt("uid") == who) suggested++;
        user.put("total", new JSONObject().put("name", userNames.getOrDefault(who, ""))
                .put("reviews", user.getJSONArray("reviews").length()).put("photos", user.getJSONArray("photos").length())
                .put("suggestions", suggested));
        JSONObject answer = ok(null).put("user", user);
        String did = form.get("did");
        if (profileId == 0 && did != null && !did.isEmpty() && !did.equals(uid)) {
            JSONObject device = items(user(did), me);
            answer.put("device", device).put("options", new JSONObject()
                    .put("import", device.getJSONArray("reviews").length() + device.getJSONArray("photos").length() > 0));
        }
        return answer;
    }

    private static JSONObject items(int who, int me) throws JSONException {
        JSONArray r = new JSONArray(), p = new JSONArray();
        for (JSONObject review : reviews) if (review.getInt("uid") == who) r.put(review(review, me));
        for (JSONObject photo : photos) if (photo.getInt("owner") == who) p.put(photo(photo, me));
        return new JSONObject().put("reviews", r).put("photos", p);
    }

    private static final String[] PLACE_FIELDS = {"lat", "lng", "status", "type", "amenities", "rate", "title", "phone",
            "website", "street", "city", "state"};

    private static JSONObject placeFields(Map<String, String> form) throws JSONException {
        JSONObject place = new JSONObject();
        for (String key : PLACE_FIELDS) {
            String value = form.get(key);
            if (value == null) continue;
            if (value.matches("-?\\d+")) place.put(key, Long.parseLong(value));
            else place.put(key, value);
        }
        return place;
    }

    /**
     * The places added and the changes made after the app's database version. Each change raises the
     * server's version by one, counting from the sample database's version in sample-data.json.
     */
    private static JSONObject updates(String known, String state) throws JSONException {
        int seen = known != null && known.matches("\\d+") ? Integer.parseInt(known) : 0;
        JSONArray places = new JSONArray();
        JSONObject update = new JSONObject();
        for (JSONObject change : changes) {
            if (change.getInt("serial") <= seen) continue;
            if (change.has("place")) {
                places.put(change.getJSONObject("place"));
            } else {
                String key = String.valueOf(change.getInt("pid"));
                JSONObject fields = update.optJSONObject(key);
                if (fields == null) update.put(key, fields = new JSONObject());
                for (Iterator<String> k = change.getJSONObject("update").keys(); k.hasNext(); ) {
                    String name = k.next();
                    fields.put(name, change.getJSONObject("update").get(name));
                }
            }
        }
        JSONObject answer = ok(null).put("update", update).put("version", String.valueOf(Math.max(seen, version)));
        if (state != null && !"null".equals(state)) answer.put("state", state);
        return places.length() > 0 ? answer.put("places", places) : answer;
    }

    /** multipart/form-data reader: text fields into form, file fields into files. */
    static final class Multipart {
        static void parse(byte[] body, String contentType, Map<String, String> form, Map<String, byte[]> files) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
            byte[] mark = boundary.getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, mark, 0);
            while (pos >= 0) {
                int start = pos + mark.length;
                if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, mark, start);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int dataStart = headersEnd + 4, dataEnd = next - 2;
                String name = attribute(headers, "name");
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
                if (name != null) {
                    if (attribute(headers, "filename") != null) files.put(name, data);
                    else form.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
