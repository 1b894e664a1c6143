/*
 * Stand-in for the Patch API server, which cannot be had here. It reads towns, listings,
 * categories, reviews, media, users and mailing lists from one JSON data file and computes every
 * answer from them; sessions, sign-ups, subscriptions, ratings, reviews and photos change its
 * memory. Media files are made on request. Run by itself with: ApiServer [dataFile] [port].
 */
package com.alvolio.patchapp.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** The app reads a session cookie's expiry in this form, and expects it last. */
    private static final String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss z";
    private static final double EARTH_RADIUS_MILES = 3958.75;

    public final List<JSONObject> publications = new ArrayList<>();
    public final List<JSONObject> listings = new ArrayList<>();
    public final List<JSONObject> reviews = new ArrayList<>();
    public final List<JSONObject> media = new ArrayList<>();
    public final List<JSONObject> users = new ArrayList<>();
    public final List<JSONObject> subscriptions = new ArrayList<>();
    /** Each request's method and raw URI, in arrival order. */
    public final List<String> requests = new ArrayList<>();
    public final JSONArray categories;
    private final JSONArray mailingLists;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<Integer, byte[]> uploads = new HashMap<>();
    private final HttpServer server;
    private int nextId = 10000;

    public ApiServer(File dataFile, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        addAll(publications, data.getJSONArray("publications"));
        addAll(listings, data.getJSONArray("listings"));
        addAll(reviews, data.getJSONArray("reviews"));
        addAll(media, data.getJSONArray("media"));
        addAll(users, data.getJSONArray("users"));
        categories = data.getJSONArray("categories");
        mailingLists = data.getJSONArray("mailing_lists");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/api-server/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new ApiServer(dataFile, port).start();
        System.out.println("API server listening on port " + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    /** An answer: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) throws JSONException {
            return json(status, new JSONObject().put("error", message));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method) && !path.endsWith("/photos")) {
            q.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        String[] p = path.substring(1).split("/");
        Matcher m;

        if ("GET".equals(method)) {
            if (path.equals("/listings")) return Reply.json(200, listingsJson(page(listings, 0, intParam(q, "limit", 25)), base));
            if (path.equals("/listings:recent")) return recent(q, base);
            if (path.equals("/categories")) return Reply.json(200, nestCategories(categories));
            if (path.equals("/publications:published")) return publicationsPublished(q);
            if (path.equals("/publication_search")) return publicationSearch(q);
            if (path.equals("/listings/around")) return around(q, base);
            if (path.equals("/mailing_lists")) return Reply.json(200, mailingLists);
            if (p.length == 3 && p[0].equals("publications") && p[2].equals("last_highly_rated")) return highlyRated(p[1], q, base);
            if (p.length == 3 && p[0].equals("publications") && p[2].equals("listings:ordered_by_name")) return orderedByName(p[1], q, base);
            if (p.length == 2 && p[0].equals("listings")) {
                JSONObject l = listing(p[1]);
                return l == null ? Reply.error(404, "not found") : Reply.json(200, listingJson(l, base));
            }
            if (p.length == 3 && p[0].equals("listings") && p[2].equals("reviews")) return listingReviews(p[1]);
            if (p.length == 3 && p[0].equals("listings") && p[2].equals("all_assets")) return allAssets(p[1], base);
            if (p.length == 2 && p[0].equals("videos")) return video(p[1], base);
            if ((m = Pattern.compile("/(thumbs|media)/([tmlv])(\\d+)\\.(png|pdf|mp4)").matcher(path)).matches()) return mediaFile(m);
            if ((m = Pattern.compile("/resize/(\\d*)x(\\d*)[^/]*/(.+)").matcher(path)).matches()) return resized(m);
        } else if ("POST".equals(method)) {
            if (path.equals("/sessions")) return login(q);
            if (path.equals("/users")) return signup(q);
            if (p.length == 3 && p[0].equals("publications") && p[2].equals("subscriptions")) return subscribe(p[1], q);
            if (p.length == 3 && p[0].equals("listings")) return listingPost(exchange, p[1], p[2], q, body);
        }
        return Reply.error(404, "not found");
    }

    // ---- reading

    private Reply recent(Map<String, String> q, String base) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(listings);
        sorted.sort(Comparator.comparingInt((JSONObject l) -> l.optInt("created")).reversed());
        return Reply.json(200, listingsJson(page(sorted, 0, intParam(q, "limit", 20)), base));
    }

    private Reply publicationsPublished(Map<String, String> q) throws JSONException {
        Matcher m = Pattern.compile("(in_zip_code|by_name)\\((.*)\\)").matcher(q.getOrDefault("scopes[]", ""));
        if (!m.matches()) return Reply.error(422, "unknown scope");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject pub : publications) {
            boolean hit = m.group(1).equals("in_zip_code")
                    ? pub.getJSONArray("zip_codes").toString().contains("\"" + m.group(2) + "\"")
                    : pub.getString("town_name").toLowerCase(Locale.US).contains(m.group(2).toLowerCase(Locale.US));
            if (hit) found.add(pub);
        }
        return Reply.json(200, publicationsJson(page(found, 0, intParam(q, "limit", 20))));
    }

    private Reply publicationSearch(Map<String, String> q) throws JSONException {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        List<JSONObject> sorted = new ArrayList<>(publications);
        sorted.sort(Comparator.comparingDouble((JSONObject pub) -> distance(lat, lng, pub)));
        return Reply.json(200, publicationsJson(page(sorted, 0, intParam(q, "limit", 8))));
    }

    private Reply highlyRated(String subdomain, Map<String, String> q, String base) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : listings) {
            if (l.getString("publication").equals(subdomain) && l.getJSONArray("ratings").length() > 0) found.add(l);
        }
        found.sort(Comparator.comparingDouble((JSONObject l) -> average(l)).reversed());
        return Reply.json(200, listingsJson(page(found, 0, intParam(q, "limit", 5)), base));
    }

    private Reply orderedByName(String subdomain, Map<String, String> q, String base) throws Exception {
        Matcher m = Pattern.compile("name_starts_with\\((.*)\\)").matcher(q.getOrDefault("scopes[]", ""));
        String prefix = m.matches() ? URLDecoder.decode(m.group(1), "UTF-8").toLowerCase(Locale.US) : "";
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : listings) {
            if (l.getString("publication").equals(subdomain) && l.getString("name").toLowerCase(Locale.US).startsWith(prefix)) found.add(l);
        }
        found.sort(Comparator.comparing((JSONObject l) -> l.optString("name")));
        return Reply.json(200, listingsJson(page(found, 0, intParam(q, "limit", 20)), base));
    }

    private Reply around(Map<String, String> q, String base) throws Exception {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        double radius = Double.parseDouble(q.getOrDefault("radius", "25"));
        Set<Integer> categoryIds = q.containsKey("category_id") ? descendants(categories, Integer.parseInt(q.get("category_id")), false) : null;
        String nameLike = q.containsKey("name_like") ? URLDecoder.decode(q.get("name_like"), "UTF-8").toLowerCase(Locale.US) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : listings) {
            if (distance(lat, lng, l) > radius) continue;
            if (nameLike != null && !l.getString("name").toLowerCase(Locale.US).contains(nameLike)) continue;
            if (categoryIds != null && !hasCategory(l, categoryIds)) continue;
            found.add(l);
        }
        found.sort(Comparator.comparingDouble((JSONObject l) -> distance(lat, lng, l)));
        return Reply.json(200, listingsJson(page(found, intParam(q, "offset", 0), intParam(q, "limit", 100)), base));
    }

    private Reply listingReviews(String id) throws JSONException {
        JSONObject l = listing(id);
        if (l == null) return Reply.error(404, "not found");
        JSONArray out = new JSONArray();
        for (JSONObject r : reviews) {
            if (r.getInt("listing") != l.getInt("external_id")) continue;
            JSONObject user = user(r.getString("user"));
            out.put(new JSONObject().put("id", r.getInt("id")).put("review", r.getString("review"))
                    .put("rating", new JSONObject().put("value", r.getInt("rating")))
                    .put("user", new JSONObject().put("name", user.opt("name")).put("email", user.getString("email"))));
        }
        return Reply.json(200, out);
    }

    private Reply allAssets(String id, String base) throws JSONException {
        JSONObject l = listing(id);
        if (l == null) return Reply.error(404, "not found");
        JSONArray out = new JSONArray();
        for (JSONObject item : media) {
            if (item.getInt("listing") != l.getInt("external_id")) continue;
            int mediaId = item.getInt("external_id");
            String type = item.getString("type");
            out.put(new JSONObject().put("external_id", mediaId).put("caption", item.getString("caption"))
                    .put("media_url", base + "/media/m" + mediaId + (type.equals("Pdf") ? ".pdf" : ".png"))
                    .put("thumb_url", base + "/media/t" + mediaId + ".png")
                    .put("media_type", type).put("is_featured", item.getBoolean("is_featured")));
        }
        return Reply.json(200, out);
    }

    private Reply video(String id, String base) throws JSONException {
        for (JSONObject item : media) {
            if (String.valueOf(item.getInt("external_id")).equals(id) && item.getString("type").equals("Video")) {
                return Reply.json(200, new JSONObject().put("url", base + "/media/v" + id + ".mp4"));
            }
        }
        return Reply.error(404, "not found");
    }

    /** Thumbnails (l: listing, t: media item) and media (m: image or PDF, v: video). */
    private Reply mediaFile(Matcher m) throws IOException {
        int id = Integer.parseInt(m.group(3));
        switch (m.group(4)) {
            case "pdf":
                return new Reply(200, "application/pdf", pdf("Media " + id));
            case "mp4":
                return new Reply(200, "video/mp4", new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
            default:
                if (uploads.containsKey(id) && m.group(2).equals("m")) return new Reply(200, "image/jpeg", uploads.get(id));
                boolean big = m.group(2).equals("m");
                return new Reply(200, "image/png", png(big ? 640 : 150, big ? 480 : 150, id));
        }
    }

    /** The referenced image, scaled to fit the asked box (either side may be left empty). */
    private Reply resized(Matcher m) throws IOException {
        Matcher ref = Pattern.compile(".*/media/m(\\d+)\\.png").matcher(m.group(3));
        if (!ref.matches()) return new Reply(404, "text/plain", new byte[0]);
        int id = Integer.parseInt(ref.group(1));
        double scale = Math.min(m.group(1).isEmpty() ? Double.MAX_VALUE : Integer.parseInt(m.group(1)) / 640.0,
                m.group(2).isEmpty() ? Double.MAX_VALUE : Integer.parseInt(m.group(2)) / 480.0);
        if (scale == Double.MAX_VALUE) scale = 1;
        return new Reply(200, "image/png", png(Math.max(1, (int) (640 * scale)), Math.max(1, (int) (480 * scale)), id));
    }

    // ---- writing

    private Reply login(Map<String, String> q) throws JSONException {
        for (JSONObject u : users) {
            if (u.getString("email").equalsIgnoreCase(q.getOrDefault("login", "")) && u.getString("password").equals(q.get("password"))) {
                Reply reply = Reply.json(200, new JSONObject().put("success", new JSONObject().put("name", u.getString("name"))));
                reply.headers.put("Set-Cookie", newSession(u));
                return reply;
            }
        }
        return Reply.error(403, "invalid login");
    }

    private Reply signup(Map<String, String> q) throws JSONException {
        String email = q.getOrDefault("email", "");
        String field = null;
        String message = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            field = "email";
            message = "is invalid";
        } else if (user(email) != null) {
            field = "email";
            message = "has already been taken";
        } else if (q.getOrDefault("password", "").isEmpty()) {
            field = "password";
            message = "can't be blank";
        } else if (!q.get("password").equals(q.get("password_confirmation"))) {
            field = "password";
            message = "doesn't match confirmation";
        }
        if (field != null) {
            return Reply.json(422, new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message))));
        }
        JSONObject u = new JSONObject().put("id", nextId++).put("name", q.getOrDefault("name", "")).put("email", email)
                .put("password", q.get("password"));
        users.add(u);
        Reply reply = Reply.json(201, new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name")));
        reply.headers.put("Set-Cookie", newSession(u));
        return reply;
    }

    private Reply subscribe(String subdomain, Map<String, String> q) throws JSONException {
        if (publications.stream().noneMatch(pub -> pub.optString("subdomain").equals(subdomain))) {
            return Reply.error(404, "not found");
        }
        String email = q.getOrDefault("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.json(422, new JSONObject().put("errors", new JSONObject().put("email", new JSONArray().put("is invalid"))));
        }
        JSONObject s = new JSONObject().put("id", nextId++).put("email", email).put("mailing_list_id", q.get("mailing_list_id"));
        subscriptions.add(s);
        return Reply.json(201, s);
    }

    private Reply listingPost(HttpExchange exchange, String id, String what, Map<String, String> q, byte[] body) throws Exception {
        JSONObject l = listing(id);
        if (l == null) return Reply.error(404, "not found");
        JSONObject user = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
        if (user == null) return Reply.error(401, "not logged in");
        switch (what) {
            case "ratings":
                l.getJSONArray("ratings").put(Integer.parseInt(q.get("value")));
                return Reply.json(201, listingJson(l, ""));
            case "reviews":
                JSONObject r = new JSONObject().put("id", nextId++).put("listing", l.getInt("external_id"))
                        .put("review", q.getOrDefault("review", "")).put("rating", Integer.parseInt(q.getOrDefault("rating", "0")))
                        .put("user", user.getString("email"));
                reviews.add(r);
                if (r.getInt("rating") > 0) l.getJSONArray("ratings").put(r.getInt("rating"));
                return Reply.json(201, r);
            case "photos":
                Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (!parts.containsKey("media")) return Reply.error(422, "no media");
                int mediaId = nextId++;
                uploads.put(mediaId, parts.get("media"));
                JSONObject item = new JSONObject().put("external_id", mediaId).put("listing", l.getInt("external_id"))
                        .put("caption", new String(parts.getOrDefault("caption", new byte[0]), StandardCharsets.UTF_8))
                        .put("type", "Image").put("is_featured", false);
                media.add(item);
                return Reply.json(201, item);
            default:
                return Reply.error(404, "not found");
        }
    }

    private String newSession(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        SimpleDateFormat format = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        return "_patch_session=" + token + "; path=/; expires=" + expires;
    }

    private JSONObject sessionUser(String cookie) {
        Matcher m = Pattern.compile("_patch_session=([0-9a-f]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    /**
     * Splits a multipart body at its boundary lines; each part's headers end with a blank line.
     * A body without its closing boundary line holds no parts.
     */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (!text.endsWith("--" + bm.group(1) + "--\r\n")) return parts;
        for (String part : text.split("(\r\n)?--" + Pattern.quote(bm.group(1)) + "(--)?\r\n")) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // ---- JSON shapes

    private JSONArray listingsJson(List<JSONObject> list, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject l : list) out.put(listingJson(l, base));
        return out;
    }

    private JSONObject listingJson(JSONObject l, String base) throws JSONException {
        int id = l.getInt("external_id");
        JSONObject out = new JSONObject().put("external_id", id).put("name", l.opt("name"))
                .put("description", l.getString("description"))
                .put("permanent_link", "/listings/" + id + "-" + l.optString("name").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-"))
                .put("address", new JSONObject().put("street", l.getString("street")).put("city", l.getString("city"))
                        .put("state", l.getString("state")).put("zip", l.getString("zip"))
                        .put("lat", l.getDouble("lat")).put("lng", l.getDouble("lng")))
                .put("thumbnail_file_id", "l" + id + ".png").put("thumbnail_url", base + "/thumbs/l" + id + ".png")
                .put("ratings_count", l.getJSONArray("ratings").length());
        if (l.getJSONArray("ratings").length() > 0) out.put("ratings_average", average(l));
        for (String key : new String[] { "phone", "url", "owner_message", "custom_fields" }) {
            if (l.has(key)) out.put(key, l.get(key));
        }
        JSONArray cats = new JSONArray();
        for (int i = 0; i < l.getJSONArray("categories").length(); i++) {
            cats.put(new JSONObject().put("name", categoryName(categories, l.getJSONArray("categories").getInt(i))));
        }
        return out.put("categories", cats);
    }

    private static JSONArray publicationsJson(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject pub : list) {
            JSONArray zips = new JSONArray();
            for (int i = 0; i < pub.getJSONArray("zip_codes").length(); i++) {
                zips.put(new JSONObject().put("zip_code", pub.getJSONArray("zip_codes").getString(i)));
            }
            out.put(new JSONObject().put("external_id", pub.getInt("external_id")).put("town_name", pub.getString("town_name"))
                    .put("state", pub.getString("state")).put("subdomain", pub.getString("subdomain"))
                    .put("lat", pub.getDouble("lat")).put("lng", pub.getDouble("lng")).put("zip_codes", zips));
        }
        return out;
    }

    /** Each category as a one-element array holding {id, name, children: [same shape]}. */
    private static JSONArray nestCategories(JSONArray list) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            JSONObject node = new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("children", nestCategories(c.optJSONArray("children") == null ? new JSONArray() : c.getJSONArray("children")));
            out.put(new JSONArray().put(node));
        }
        return out;
    }

    /** The ids of category id and all its descendants (all of a subtree once inside it). */
    private static Set<Integer> descendants(JSONArray list, int id, boolean inside) throws JSONException {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            boolean in = inside || c.getInt("id") == id;
            if (in) ids.add(c.getInt("id"));
            if (c.optJSONArray("children") != null) ids.addAll(descendants(c.getJSONArray("children"), id, in));
        }
        return ids;
    }

    private static String categoryName(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (c.getInt("id") == id) return c.getString("name");
            String name = c.optJSONArray("children") == null ? null : categoryName(c.getJSONArray("children"), id);
            if (name != null) return name;
        }
        return null;
    }

    // ---- helpers

    private JSONObject listing(String id) throws JSONException {
        for (JSONObject l : listings) {
            if (String.valueOf(l.getInt("external_id")).equals(id)) return l;
        }
        return null;
    }

    private JSONObject user(String email) {
        for (JSONObject u : users) {
            if (u.optString("email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private static boolean hasCategory(JSONObject l, Set<Integer> ids) throws JSONException {
        for (int i = 0; i < l.getJSONArray("categories").length(); i++) {
            if (ids.contains(l.getJSONArray("categories").getInt(i))) return true;
        }
        return false;
    }

    public static double average(JSONObject l) {
        JSONArray ratings = l.optJSONArray("ratings");
        double sum = 0;
        for (int i = 0; i < ratings.length(); i++) sum += ratings.optInt(i);
        return ratings.length() == 0 ? 0 : Math.round(sum / ratings.length() * 10) / 10.0;
    }

    private static double distance(double lat, double lng, JSONObject place) {
        double dLat = Math.toRadians(place.optDouble("lat") - lat);
        double dLng = Math.toRadians(place.optDouble("lng") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.optDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size())));
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        return q.containsKey(name) ? Integer.parseInt(q.get(name)) : fallback;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (form == null || form.isEmpty()) return out;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A plain placeholder image of one colour, picked from the id. */
    private static byte[] png(int width, int height, int id) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.37f) % 1f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF showing the title. */
    private static byte[] pdf(String title) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
