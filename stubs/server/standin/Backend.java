/*
 * Stand-in for the phone client's HTTP backend and for the map tile servers, for development and
 * tests only; it is not the real service. It keeps a small world (users, friendships, friend
 * requests, places, feed messages and comments, offers, a cell-id table) in memory, seeded from
 * /standin/seed.json, and answers GET requests as an HTTP proxy sees them (absolute URLs), by
 * host, path and query. Replies are HTTP 200 with a UTF-8 JSON or PNG body under 64 KiB; refused
 * requests get {"error":{"code":"E..","message":".."}}; unknown URLs get 404.
 * Positions are pixels at zoom 20 of 256-px Web-Mercator tiles (0 .. 2^28 - 1; <= 0 = none).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern GOOGLE_TILE = Pattern.compile("[&/]x=(\\d+)&y=(\\d+)&z=(\\d+)(&|$)");
    private static final Pattern OSM_TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern AVATAR = Pattern.compile("/uploads/avatars/(.+)_(60|30)x\\2\\.png");

    private static final class User {
        String login, password, name, phone = "", email = "", status = "", statusTime = "";
        String placeName = "", address = "";
        boolean avatar;
        int x = -1, y = -1, placeId; // placeId 0 = no place
    }

    private static final class Place {
        final int id, x, y;
        final String name, description, address;
        Place(int id, String name, String description, String address, int x, int y) {
            this.id = id; this.name = name; this.description = description; this.address = address; this.x = x; this.y = y;
        }
    }

    private static final class Message {
        final int id, parent; // parent 0 = a feed message, else the id of the message it comments on
        final String login, text, date, placeName;
        Message(int id, int parent, String login, String text, String date, String placeName) {
            this.id = id; this.parent = parent; this.login = login; this.text = text; this.date = date; this.placeName = placeName;
        }
    }

    /** A refused request, sent as {"error":{"code":..,"message":..}}. */
    @SuppressWarnings("serial")
    private static final class Fail extends Exception {
        final String code;
        Fail(String code, String message) { super(message); this.code = code; }
    }

    /** A 200 reply; null stands for 404. */
    private static final class Reply {
        final String type;
        final byte[] body;
        Reply(String type, byte[] body) { this.type = type; this.body = body; }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Set<String> friendships = new HashSet<String>();   // "a b", kept both ways
    private final Set<String> pending = new LinkedHashSet<String>(); // "from to"
    private final List<Place> places = new ArrayList<Place>();
    private final List<Message> messages = new ArrayList<Message>(); // message id = index + 1
    private final Map<Integer, String[]> offers = new LinkedHashMap<Integer, String[]>(); // title, description
    private final Map<String, int[]> cells = new HashMap<String, int[]>();
    private final String whatsNew;
    private int nextPlaceId = 1;
    private HttpServer server;

    /** Every URL received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The texts received by sendFeedback, in order. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    /** Sent as latest_version in the login reply. */
    public volatile String latestVersion;

    private Backend(JSONObject seed) {
        latestVersion = seed.optString("latest_version", "1.0.0");
        whatsNew = seed.optString("whats_new", "");
        JSONArray a = seed.optJSONArray("places");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            int[] p = seedPosition(o);
            addPlace(o.optInt("id", nextPlaceId), o.getString("name"), o.optString("description", ""),
                    o.optString("address", ""), p[0], p[1]);
        }
        a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = newUser(o.getString("login"), o.getString("password"));
            u.name = o.optString("name", u.login);
            u.avatar = o.optBoolean("avatar", false);
            int[] p = seedPosition(o);
            u.x = p[0];
            u.y = p[1];
            u.status = o.optString("status", "");
            u.statusTime = o.optString("status_time", "");
            Place place = place(o.optInt("place_id", 0));
            if (place != null) {
                u.placeId = place.id;
                u.placeName = place.name;
                u.address = place.address;
            }
        }
        a = seed.optJSONArray("friendships");
        for (int i = 0; a != null && i < a.length(); i++) befriend(a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1));
        a = seed.optJSONArray("requests");
        for (int i = 0; a != null && i < a.length(); i++) pending.add(a.getJSONArray(i).getString(0) + " " + a.getJSONArray(i).getString(1));
        a = seed.optJSONArray("messages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Message m = addMessage(0, o.getString("login"), o.getString("message"), o.getString("date"), o.optString("place_name", ""));
            JSONArray c = o.optJSONArray("comments");
            for (int j = 0; c != null && j < c.length(); j++) {
                JSONObject k = c.getJSONObject(j);
                addMessage(m.id, k.getString("login"), k.getString("message"), k.getString("date"), "");
            }
        }
        a = seed.optJSONArray("offers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            offers.put(o.getInt("id"), new String[] {o.getString("title"), o.optString("description", "")});
        }
        JSONObject c = seed.optJSONObject("cells");
        if (c != null) for (String key : c.keySet()) cells.put(key, seedPosition(c.getJSONObject(key)));
    }

    // ---- starting and stopping ----

    /** Starts a stand-in on 127.0.0.1:port (0 = any free port) seeded from /standin/seed.json on the classpath. */
    public static Backend start(int port) throws IOException {
        return start(port, null);
    }

    private static Backend start(int port, String seedPath) throws IOException {
        InputStream in = seedPath != null ? new FileInputStream(seedPath) : Backend.class.getResourceAsStream("/standin/seed.json");
        if (in == null) throw new IOException("/standin/seed.json is not on the classpath");
        ByteArrayOutputStream seed = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) seed.write(buf, 0, n);
        } finally {
            in.close();
        }
        System.setProperty("java.awt.headless", "true");
        final Backend b = new Backend(new JSONObject(new String(seed.toByteArray(), StandardCharsets.UTF_8)));
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", ex -> b.exchange(ex));
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port (default 8088) [seed.json path]]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, args.length > 1 ? args[1] : null);
        System.out.println("stand-in backend on 127.0.0.1:" + b.port());
    }

    // ---- read access for tests ----

    public synchronized String status(String login) {
        User u = users.get(login);
        return u == null ? null : u.status;
    }

    /** {x, y} at zoom 20 (-1 = none), or null for an unknown login. */
    public synchronized int[] position(String login) {
        User u = users.get(login);
        return u == null ? null : new int[] {u.x, u.y};
    }

    public synchronized boolean friends(String a, String b) {
        return friendships.contains(a + " " + b);
    }

    public synchronized boolean requested(String from, String to) {
        return pending.contains(from + " " + to);
    }

    public synchronized List<String> placeNames() {
        List<String> names = new ArrayList<String>();
        for (Place p : places) names.add(p.name);
        return names;
    }

    /** The number of comments on message messageId, -1 if there is no such message. */
    public synchronized int commentCount(int messageId) {
        return message(messageId) == null ? -1 : comments(messageId).size();
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) { // a direct request rather than one through the proxy
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            String query = uri.getRawQuery();
            requests.add("http://" + host + path + (query == null ? "" : "?" + query));
            Reply r;
            try {
                r = answer(host, path, parse(query));
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                return;
            }
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(200, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!q.containsKey(k)) q.put(k, decode(eq < 0 ? "" : pair.substring(eq + 1))); // the first one counts
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Reply answer(String host, String path, Map<String, String> q) {
        if (host.matches("mt[0-3]\\.google\\.com") && path.startsWith("/vt/")) {
            Matcher m = GOOGLE_TILE.matcher(path);
            return m.find() ? tile("G", m.group(1), m.group(2), m.group(3)) : null;
        }
        if (host.matches("[abc]\\.tile\\.openstreetmap\\.org")) {
            Matcher m = OSM_TILE.matcher(path);
            return m.matches() ? tile("O", m.group(2), m.group(3), m.group(1)) : null;
        }
        if (host.equals("meetup.example") && path.startsWith("/uploads/avatars/")) {
            Matcher m = AVATAR.matcher(path);
            if (!m.matches()) return null;
            String login = decode(m.group(1));
            synchronized (this) {
                User u = users.get(login);
                if (u == null || !u.avatar) return null;
            }
            return avatar(login, Integer.parseInt(m.group(2)));
        }
        return path.startsWith("/mobile/") ? api(host + path.substring(7), q) : null;
    }

    // ---- the JSON endpoints ----

    private synchronized Reply api(String endpoint, Map<String, String> q) {
        try {
            switch (endpoint) {
                case "app.example/register": return register(q);
                case "app.example/login": return login(auth(q), q);
                case "app.example/friendRequest": return people(auth(q), true);
                case "app.example/friendsList": return people(auth(q), false);
                case "app.example/addFriend": return addFriend(auth(q), q.get("friend_login"));
                case "app.example/confirmFriend": return answerRequest(auth(q), q.get("friend_login"), true);
                case "app.example/refuseFriend": return answerRequest(auth(q), q.get("friend_login"), false);
                case "app.example/removeFriend": return removeFriend(auth(q), q.get("friend_login"));
                case "friends.example/friends": return nearbyFriends(auth(q), q);
                case "meetup.example/status": return status(auth(q), q);
                case "meetup.example/places": return places(auth(q), q);
                case "meetup.example/addPlace": return addPlace(auth(q), q);
                case "meetup.example/updateLocation":
                case "locator.example/updateLocation": return updateLocation(auth(q), q);
                case "service.example/feed": return feed(auth(q), false);
                case "service.example/publicFeed": return feed(auth(q), true);
                case "service.example/comments": return comments(auth(q), num(q, "message_id", 0));
                case "service.example/addComment": return addComment(auth(q), q);
                case "service.example/offers": auth(q); return offerList();
                case "service.example/offer": auth(q); return offer(num(q, "id", 0));
                case "feedback.example/sendFeedback": auth(q); feedback.add(str(q, "text")); return new Reply(null, new byte[0]);
                default: return null;
            }
        } catch (Fail f) {
            return json(new JSONObject().put("error", new JSONObject().put("code", f.code).put("message", f.getMessage())));
        }
    }

    private User auth(Map<String, String> q) throws Fail {
        User u = users.get(str(q, "login"));
        if (u == null || !u.password.equals(str(q, "password"))) throw new Fail("E1", "Wrong login or password");
        return u;
    }

    private Reply register(Map<String, String> q) throws Fail {
        String login = str(q, "login").trim(), password = str(q, "password");
        if (login.isEmpty() || password.isEmpty()) throw new Fail("E2", "Login and password must not be empty");
        if (users.containsKey(login)) throw new Fail("E4", "Login is taken");
        User u = newUser(login, password);
        u.phone = str(q, "phone");
        u.email = str(q, "email");
        return json(new JSONObject());
    }

    private Reply login(User u, Map<String, String> q) {
        int[] cell = cells.get(str(q, "cellid"));
        if (cell != null) {
            u.x = cell[0];
            u.y = cell[1];
        }
        JSONObject user = new JSONObject().put("login", u.login).put("name", u.name).put("avatar_url", avatarUrl(u))
                .put("position_x", u.x).put("position_y", u.y).put("status", u.status)
                .put("status_update_time", u.statusTime).put("place_id", u.placeId).put("place_name", u.placeName);
        return json(new JSONObject().put("user", user).put("cellid_found", cell != null)
                .put("latest_version", latestVersion).put("whats_new", whatsNew));
    }

    /** Who asked me for friendship (requests) or my friends; the client's list holds 128 rows, 3 per request. */
    private Reply people(User me, boolean requests) {
        int asked = 0;
        for (String p : pending) if (p.endsWith(" " + me.login)) asked++;
        int max = requests ? 42 : 128 - 3 * Math.min(asked, 42);
        JSONArray a = new JSONArray();
        for (User u : users.values()) {
            boolean in = requests ? pending.contains(u.login + " " + me.login) : friends(me.login, u.login);
            if (in && a.length() < max) {
                a.put(new JSONObject().put("login", u.login).put("name", u.name).put("avatar_url", avatarUrl(u)));
            }
        }
        return fit(a, null);
    }

    private Reply addFriend(User me, String login) throws Fail {
        User u = known(login);
        if (u == me) throw new Fail("E2", "You cannot add yourself");
        if (friends(me.login, u.login)) throw new Fail("E4", "Already friends");
        pending.add(me.login + " " + u.login);
        return json(new JSONObject());
    }

    private Reply answerRequest(User me, String login, boolean confirm) throws Fail {
        User u = known(login);
        if (!pending.remove(u.login + " " + me.login)) throw new Fail("E3", "No friend request from " + u.login);
        if (confirm) {
            befriend(me.login, u.login);
            pending.remove(me.login + " " + u.login);
        }
        return json(new JSONObject());
    }

    private Reply removeFriend(User me, String login) throws Fail {
        User u = known(login);
        if (!friends(me.login, u.login)) throw new Fail("E3", "Not a friend");
        friendships.remove(me.login + " " + u.login);
        friendships.remove(u.login + " " + me.login);
        return json(new JSONObject());
    }

    private Reply nearbyFriends(User me, Map<String, String> q) {
        int left = num(q, "left", 0), right = num(q, "right", Integer.MAX_VALUE);
        int top = num(q, "top", 0), bottom = num(q, "bottom", Integer.MAX_VALUE);
        int y0 = Math.min(top, bottom), y1 = Math.max(top, bottom);
        JSONArray a = new JSONArray();
        for (User u : users.values()) {
            if ((u == me || friends(me.login, u.login)) && u.x > 0 && u.y > 0
                    && left <= u.x && u.x <= right && y0 <= u.y && u.y <= y1 && a.length() < 128) {
                a.put(new JSONObject().put("login", u.login).put("avatar_url", avatarUrl(u))
                        .put("position_x", u.x).put("position_y", u.y).put("status", u.status)
                        .put("status_update_time", u.statusTime));
            }
        }
        return fit(a, null);
    }

    /** place_id > 0: that place; 0: no place; -1: the typed address, and the point picked if position_x/y > 0. */
    private Reply status(User u, Map<String, String> q) throws Fail {
        int id = num(q, "place_id", Integer.MIN_VALUE), x = num(q, "position_x", -1), y = num(q, "position_y", -1);
        Place p = place(id);
        if (id > 0 && p == null) throw new Fail("E3", "Unknown place");
        u.status = str(q, "status");
        u.statusTime = now();
        if (p != null) {
            u.placeId = p.id;
            u.placeName = p.name;
            u.address = p.address;
            u.x = p.x;
            u.y = p.y;
        } else if (id == 0 || id == -1) {
            u.placeId = 0;
            u.address = id == -1 ? str(q, "address") : "";
            u.placeName = u.address;
            if (id == -1 && x > 0 && y > 0) {
                u.x = x;
                u.y = y;
            }
        }
        if (!u.status.isEmpty()) addMessage(0, u.login, u.status, u.statusTime, u.placeName);
        return json(new JSONObject().put("position_x", u.x).put("position_y", u.y).put("cellid_found", false));
    }

    /** All places, nearest to position_x/y (else to the user) first, at most 124. */
    private Reply places(User u, Map<String, String> q) {
        long x = num(q, "position_x", -1), y = num(q, "position_y", -1);
        if (x <= 0 || y <= 0) {
            x = u.x;
            y = u.y;
        }
        List<Place> sorted = new ArrayList<Place>(places);
        final long cx = x, cy = y;
        if (x > 0 && y > 0) {
            Collections.sort(sorted, (a, b) -> Long.compare((a.x - cx) * (a.x - cx) + (a.y - cy) * (a.y - cy),
                    (b.x - cx) * (b.x - cx) + (b.y - cy) * (b.y - cy)));
        }
        JSONArray a = new JSONArray();
        for (int i = 0; i < sorted.size() && i < 124; i++) {
            Place p = sorted.get(i);
            a.put(new JSONObject().put("place_id", p.id).put("place_name", p.name).put("place_description", p.description)
                    .put("address", p.address).put("place_x", p.x).put("place_y", p.y));
        }
        return fit(a, null);
    }

    /** place_x/y <= 0: the place gets the user's position. */
    private Reply addPlace(User u, Map<String, String> q) throws Fail {
        String name = str(q, "place_name").trim();
        if (name.isEmpty()) throw new Fail("E2", "Place name is empty");
        int x = num(q, "place_x", -1), y = num(q, "place_y", -1);
        boolean given = x > 0 && y > 0;
        addPlace(nextPlaceId, name, str(q, "place_description"), str(q, "address"), given ? x : u.x, given ? y : u.y);
        return json(new JSONObject());
    }

    /** The point given, else the position of the cell id (cellid_found), else the position unchanged. */
    private Reply updateLocation(User u, Map<String, String> q) {
        int x = num(q, "position_x", -1), y = num(q, "position_y", -1);
        int[] cell = x > 0 && y > 0 ? new int[] {x, y} : cells.get(str(q, "cellid"));
        if (cell != null) {
            u.x = cell[0];
            u.y = cell[1];
        }
        boolean found = cell != null && !(x > 0 && y > 0);
        return json(new JSONObject().put("position_x", u.x).put("position_y", u.y).put("cellid_found", found));
    }

    private Reply feed(User me, boolean everyone) {
        JSONArray a = new JSONArray();
        for (int i = messages.size() - 1; i >= 0 && a.length() < 128; i--) {
            Message m = messages.get(i);
            if (m.parent == 0 && (everyone || m.login.equals(me.login) || friends(me.login, m.login))) a.put(messageJson(m));
        }
        return fit(a, "feed");
    }

    /** The comments of message id, oldest first (the client shows the message itself above them). */
    private Reply comments(User me, int id) throws Fail {
        if (message(id) == null) throw new Fail("E3", "Unknown message");
        JSONArray a = new JSONArray();
        for (Message m : comments(id)) if (a.length() < 127) a.put(messageJson(m));
        return fit(a, "comments");
    }

    private Reply addComment(User me, Map<String, String> q) throws Fail {
        int id = num(q, "message_id", 0);
        String text = str(q, "message").trim();
        if (message(id) == null) throw new Fail("E3", "Unknown message");
        if (text.isEmpty()) throw new Fail("E2", "Comment is empty");
        addMessage(id, me.login, text, now(), me.placeName);
        return new Reply(null, new byte[0]);
    }

    private Reply offerList() {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, String[]> e : offers.entrySet()) a.put(new JSONObject().put("id", e.getKey().intValue()).put("title", e.getValue()[0]));
        return fit(a, null);
    }

    private Reply offer(int id) throws Fail {
        String[] o = offers.get(id);
        if (o == null) throw new Fail("E3", "Unknown offer");
        return json(new JSONObject().put("description", o[1]));
    }

    // ---- state helpers ----

    private User newUser(String login, String password) {
        User u = new User();
        u.login = login;
        u.password = password;
        u.name = login;
        users.put(login, u);
        return u;
    }

    private User known(String login) throws Fail {
        User u = login == null ? null : users.get(login);
        if (u == null) throw new Fail("E3", "Unknown user " + (login == null ? "" : login));
        return u;
    }

    private void befriend(String a, String b) {
        friendships.add(a + " " + b);
        friendships.add(b + " " + a);
    }

    private void addPlace(int id, String name, String description, String address, int x, int y) {
        places.add(new Place(id, name, description, address, x, y));
        nextPlaceId = Math.max(nextPlaceId, id + 1);
    }

    private Place place(int id) {
        for (Place p : places) if (p.id == id) return p;
        return null;
    }

    private Message addMessage(int parent, String login, String text, String date, String placeName) {
        Message m = new Message(messages.size() + 1, parent, login, text, date, placeName);
        messages.add(m);
        return m;
    }

    private Message message(int id) {
        return id >= 1 && id <= messages.size() ? messages.get(id - 1) : null;
    }

    private List<Message> comments(int id) {
        List<Message> list = new ArrayList<Message>();
        for (Message m : messages) if (m.parent == id) list.add(m);
        return list;
    }

    private JSONObject messageJson(Message m) {
        User author = users.get(m.login);
        Message parent = message(m.parent);
        User parentAuthor = parent == null ? null : users.get(parent.login);
        return new JSONObject().put("message_id", m.id).put("message", m.text)
                .put("parent_name", parentAuthor == null ? "" : parentAuthor.name).put("date", m.date)
                .put("num_comments", comments(m.id).size()).put("login", m.login)
                .put("avatar_url", author == null ? "" : avatarUrl(author)).put("place_name", m.placeName);
    }

    private static String avatarUrl(User u) {
        return u.avatar ? u.login : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String str(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> q, String key, int otherwise) {
        try {
            return Integer.parseInt(str(q, key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** position_x/position_y of a seed object, or its lat/lon turned into zoom-20 pixels; {-1, -1} = none. */
    private static int[] seedPosition(JSONObject o) {
        if (o.has("position_x")) return new int[] {o.getInt("position_x"), o.getInt("position_y")};
        if (!o.has("lat")) return new int[] {-1, -1};
        double world = 1 << 28, phi = Math.toRadians(o.getDouble("lat"));
        double x = (o.getDouble("lon") + 180) / 360 * world;
        double y = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
        return new int[] {(int) Math.floor(x), (int) Math.floor(y)};
    }

    // ---- bodies ----

    private static Reply json(JSONObject o) {
        return new Reply(JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The array (or {"type":type,"messages":array}), shortened from its end to stay under 64 KiB. */
    private static Reply fit(JSONArray a, String type) {
        while (true) {
            String text = type == null ? a.toString() : new JSONObject().put("type", type).put("messages", a).toString();
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            if (body.length < 65000 || a.length() == 0) return new Reply(JSON, body);
            a.remove(a.length() - 1);
        }
    }

    /** A 256x256 tile in one colour with its source (G/O), z, x and y written on it; null if off the map. */
    private static Reply tile(String source, String xs, String ys, String zs) {
        int x, y, z;
        try {
            x = Integer.parseInt(xs);
            y = Integer.parseInt(ys);
            z = Integer.parseInt(zs);
        } catch (NumberFormatException e) {
            return null;
        }
        if (z > 20 || x >= 1 << z || y >= 1 << z) return null;
        int h = (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
        Color fill = new Color(170 + (h & 63), 170 + ((h >> 6) & 63), 170 + ((h >> 12) & 63));
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, 256, 256);
        g.setColor(fill.darker());
        g.drawRect(0, 0, 255, 255);
        g.setColor(Color.BLACK);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            g.drawString(source + " z=" + z, 16, 110);
            g.drawString("x=" + x, 16, 132);
            g.drawString("y=" + y, 16, 154);
        } catch (Throwable t) { // no usable font: the colour still tells tiles apart
        }
        g.dispose();
        return png(img);
    }

    /** A size x size avatar: a colour taken from the login, with its initial. */
    private static Reply avatar(String login, int size) {
        int h = login.hashCode();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40 + (h & 127), 40 + ((h >> 7) & 127), 40 + ((h >> 14) & 127)));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 3));
            FontMetrics fm = g.getFontMetrics();
            String initial = login.substring(0, 1).toUpperCase();
            g.drawString(initial, (size - fm.stringWidth(initial)) / 2, (size + fm.getAscent() - fm.getDescent()) / 2);
        } catch (Throwable t) { // no usable font: a white square instead
            g.fillRect(size / 3, size / 3, size / 3, size / 3);
        }
        g.dispose();
        return png(img);
    }

    private static Reply png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply("image/png", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
