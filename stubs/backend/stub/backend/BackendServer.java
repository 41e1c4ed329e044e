/*
 * Stand-in for the app's backend and for FileStack, neither of which is reachable here: a small
 * HTTP server (the JDK's HttpServer and Gson) that serves every BeqbeClient endpoint and
 * FileStackClient's upload with real logic over its own in-memory store. The store is loaded from
 * seed.json at start and on reset(). Tests call startForTests(), which points the app at it through
 * the system properties beqbe.api.url, beqbe.filestack.url and beqbe.files.url (the FileStack file
 * host, api/file/<handle>); main() runs it alone.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static BackendServer testServer;

    private final HttpServer http;
    private final File seedFile;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private JsonObject db;
    private int nextId;

    /** Starts the server once per JVM on 127.0.0.1 and points the app's clients at it. */
    public static synchronized BackendServer startForTests() throws IOException {
        if (testServer == null) {
            testServer = new BackendServer(0, new File(System.getProperty("beqbe.backend.seed", "stubs/backend/seed.json")));
        }
        System.setProperty("beqbe.api.url", testServer.url());
        System.setProperty("beqbe.filestack.url", testServer.url() + "api/");
        System.setProperty("beqbe.files.url", testServer.url());
        return testServer;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/backend/seed.json"));
        System.out.println("Backend stand-in at " + server.url() + " (-Dbeqbe.api.url=" + server.url()
                + " -Dbeqbe.filestack.url=" + server.url() + "api/ -Dbeqbe.files.url=" + server.url() + ")");
    }

    public BackendServer(int port, File seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
        declareRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Reloads the seed data and forgets uploaded files. */
    public synchronized void reset() throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        files.clear();
        fileTypes.clear();
        nextId = 1000;
    }

    /** The stored row of a table ("users", "cubes", ...) whose key has the value, or null. */
    public synchronized JsonObject find(String table, String key, Object value) {
        for (JsonElement e : table(table)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        return null;
    }

    public synchronized JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    // ---- HTTP plumbing ----

    private interface Handler { Object handle(Req r) throws Exception; }

    private static class Route {
        final String method; final Pattern path; final Handler handler;
        Route(String method, String path, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.handler = handler;
        }
    }

    /** An error answer: the status and the body {"error": message}. */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A status with a JSON body (null: no body). */
    private static class Res {
        final int code; final JsonElement body;
        Res(int code, JsonElement body) { this.code = code; this.body = body; }
    }

    private static class Req {
        Matcher match; Map<String, String> params = new HashMap<>(); byte[] body; JsonObject user; String lang; String contentType;
        int pathInt(int group) { return Integer.parseInt(match.group(group)); }
        JsonObject json() { return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        int page() { return Math.max(1, params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1); }
        int perPage(int d) { return params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : d; }
    }

    private void route(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        Object result;
        try {
            Req r = new Req();
            String query = ex.getRequestURI().getRawQuery();
            r.params = form(query == null ? "" : query);
            r.body = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String token = ex.getRequestHeaders().getFirst("Authorization");
            r.user = token == null ? null : find("users", "auth_token", token);
            String lang = r.params.containsKey("locale") && !r.params.get("locale").isEmpty() ? r.params.get("locale") : ex.getRequestHeaders().getFirst("Accept-Language");
            r.lang = lang == null || lang.length() < 2 ? "es" : lang.substring(0, 2).toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath().substring(1);
            result = new Res(404, err("not_found"));
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    r.match = m;
                    result = route.handler.handle(r);
                    break;
                }
            }
        } catch (Fail f) {
            result = new Res(f.code, err(f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            result = new Res(400, err(String.valueOf(e)));
        }
        byte[] out; String type = "application/json; charset=utf-8"; int code = 200;
        if (result instanceof Res) {
            code = ((Res) result).code;
            JsonElement body = ((Res) result).body;
            out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            String handle = (String) result;
            out = files.get(handle);
            type = fileTypes.get(handle) == null ? "application/octet-stream" : fileTypes.get(handle);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // Not to be cached: tests reset the store, and a cached answer would be from before the reset
        ex.getResponseHeaders().set("Vary", "*");
        ex.sendResponseHeaders(code, code == 204 || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out.length > 0 && code != 204) os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // ---- helpers over the store ----

    private static JsonObject err(String message) {
        return obj("error", message);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private JsonObject get(String table, Object id) {
        JsonObject o = find(table, "id", id);
        if (o == null) throw new Fail(404, "not_found");
        return o;
    }

    private List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject add(String table, JsonObject row) {
        row.addProperty("id", ++nextId);
        table(table).add(row);
        return row;
    }

    private static JsonObject me(Req r) {
        if (r.user == null) throw new Fail(401, "unauthorized");
        return r.user;
    }

    private JsonObject profileOf(int userId) {
        return find("profiles", "creator_user_id", userId);
    }

    private void owns(Req r, JsonObject row) {
        if (num(row, "creator_user_id") != num(me(r), "id")) throw new Fail(403, "forbidden");
    }

    private static JsonArray page(List<? extends JsonElement> list, int page, int perPage) {
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) out.add(list.get(i));
        return out;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> list, String dateKey) {
        list.sort((a, b) -> String.valueOf(str(b, dateKey)).compareTo(String.valueOf(str(a, dateKey))));
        return list;
    }

    private String fileUrl(String handle) {
        return url() + "api/file/" + handle;
    }

    private String token(JsonObject user) {
        if (str(user, "auth_token") == null) user.addProperty("auth_token", UUID.randomUUID().toString());
        return str(user, "auth_token");
    }

    private JsonObject publicUser(JsonObject u) {
        return obj("id", num(u, "id"), "email", str(u, "email"), "name", str(u, "name"),
                "auth_token", token(u), "locale", str(u, "locale"));
    }

    private JsonObject createUser(String email, String password, String name, String locale, String uid) {
        JsonObject user = add("users", obj("email", email, "password", password, "name", name,
                "confirmed", true, "locale", locale, "uid", uid));
        String slug = slug(name == null ? email.substring(0, email.indexOf('@')) : name, "profiles");
        add("profiles", obj("name", name, "description", "", "creator_user_id", num(user, "id"), "slug", slug,
                "url", slug, "updated_at", now(), "thumbnail", "", "category_ids", new JsonArray(), "links", new JsonArray(),
                "personal_data", obj("email", email), "person_type", "natural", "locale", locale));
        add("boxes", obj("user_id", num(user, "id"), "name", "Biblioteca", "is_public", true, "is_showcase", false));
        return user;
    }

    private String slug(String name, String table) {
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return find(table, "slug", s) == null ? s : s + "-" + (nextId + 1);
    }

    private String handleOf(int assetId) {
        JsonObject asset = find("assets", "id", assetId);
        return asset == null ? "" : str(asset, "fp_id");
    }

    private JsonObject profileJson(JsonObject p, JsonObject viewer) {
        JsonObject o = p.deepCopy();
        int id = num(p, "id");
        o.addProperty("followers_count", where("follows", "followed_id", id).size());
        o.addProperty("followed_profiles_count", where("follows", "follower_id", id).size());
        JsonObject mine = viewer == null ? null : profileOf(num(viewer, "id"));
        o.addProperty("followed_by_profile", mine != null && follow(num(mine, "id"), id) != null);
        JsonArray creations = new JsonArray();
        for (JsonObject c : where("cubes", "creator_user_id", num(p, "creator_user_id")))
            if (creations.size() < 4) creations.add(handleOf(num(c, "thumbnail_id")));
        o.add("creations_collage", creations);
        JsonArray boxes = new JsonArray();
        for (JsonObject rec : where("library", "user_id", num(p, "creator_user_id")))
            if (boxes.size() < 4) boxes.add(handleOf(num(get("cubes", num(rec, "qube_id")), "thumbnail_id")));
        o.add("boxes_collage", boxes);
        return o;
    }

    private JsonObject cubeJson(JsonObject c, JsonObject viewer) {
        JsonObject o = c.deepCopy();
        int thumb = num(c, "thumbnail_id");
        if (find("assets", "id", thumb) != null) o.add("thumbnail", find("assets", "id", thumb));
        List<JsonObject> ings = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("ingredients")) {
            JsonObject ing = e.getAsJsonObject();
            if ("Asset".equals(str(ing, "element_type")) && find("assets", "id", num(ing, "element_id")) != null)
                ing.add("asset", find("assets", "id", num(ing, "element_id")));
            ings.add(ing);
        }
        ings.sort((a, b) -> num(a, "position") - num(b, "position"));
        JsonArray sorted = new JsonArray();
        ings.forEach(sorted::add);
        o.add("ingredients", sorted);
        JsonArray galleries = new JsonArray();
        for (JsonObject g : where("galleries", "qube_id", num(c, "id"))) {
            JsonArray items = new JsonArray();
            for (JsonElement item : g.getAsJsonArray("items")) {
                JsonObject asset = get("assets", num(item.getAsJsonObject(), "asset_id")).deepCopy();
                asset.addProperty("caption", str(item.getAsJsonObject(), "caption"));
                asset.addProperty("src_url", str(item.getAsJsonObject(), "url"));
                items.add(asset);
            }
            galleries.add(obj("gallery", obj("id", num(g, "id"), "gallery_items", items)));
        }
        o.add("galleries_carrousel", galleries);
        o.addProperty("saved_by_user", viewer != null && record(num(viewer, "id"), num(c, "id")) != null);
        List<JsonObject> comments = newestFirst(where("comments", "qube_id", num(c, "id")), "date");
        JsonArray last = new JsonArray();
        for (JsonObject m : comments.subList(0, Math.min(10, comments.size())))
            last.add(obj("id", num(m, "id"), "text", str(m, "text"), "date", str(m, "date"), "user", person(profileOf(num(m, "user_id")))));
        o.addProperty("comments_count", comments.size());
        o.add("last_comments", last);
        JsonObject creator = profileOf(num(c, "creator_user_id"));
        if (creator != null) o.add("creator", profileRow(creator));
        return o;
    }

    /** A profile as the app reads it among cubes: type "Profile", its thumbnail an asset with the url. */
    private static JsonObject profileRow(JsonObject p) {
        return obj("type", "Profile", "id", num(p, "id"), "creator_user_id", num(p, "creator_user_id"), "name", str(p, "name"),
                "slug", str(p, "slug"), "updated_at", str(p, "updated_at"), "thumbnail", obj("url", str(p, "thumbnail")));
    }

    private JsonObject tile(JsonObject c, JsonObject viewer, int position) {
        return obj("id", num(c, "id"), "name", str(c, "name"), "thumbnail", handleOf(num(c, "thumbnail_id")),
                "position", position, "promoted", promoted(c), "type", 0,
                "saved_by_user", viewer != null && record(num(viewer, "id"), num(c, "id")) != null);
    }

    private static boolean promoted(JsonObject c) {
        return c.has("promoted") && c.get("promoted").getAsBoolean();
    }

    private JsonObject creation(JsonObject c) {
        return obj("id", num(c, "id"), "name", str(c, "name"), "slug", str(c, "slug"),
                "is_public", num(c, "privacy_level") == 3, "creator_user_id", num(c, "creator_user_id"),
                "updated_at", str(c, "updated_at"), "thumbnail", handleOf(num(c, "thumbnail_id")));
    }

    private JsonObject categoryJson(JsonObject c, String lang) {
        JsonObject o = c.deepCopy();
        String name = str(c.getAsJsonObject("translations"), lang);
        o.addProperty("name", name != null ? name : str(c.getAsJsonObject("translations"), "es"));
        JsonArray children = new JsonArray();
        for (JsonObject child : where("categories", "parent_id", num(c, "id"))) children.add(categoryJson(child, lang));
        o.add("children", children);
        return o;
    }

    /** Public cubes in a category or its children, newest first. */
    private List<JsonObject> cubesIn(int categoryId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(categoryId);
        for (JsonObject child : where("categories", "parent_id", categoryId)) ids.add(num(child, "id"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : table("cubes")) {
            JsonObject c = e.getAsJsonObject();
            boolean in = false;
            for (JsonElement cat : c.getAsJsonArray("category_ids")) in |= ids.contains(cat.getAsInt());
            if (in && num(c, "privacy_level") == 3) list.add(c);
        }
        return newestFirst(list, "updated_at");
    }

    private JsonObject record(int userId, int cubeId) {
        for (JsonObject rec : where("library", "user_id", userId)) if (num(rec, "qube_id") == cubeId) return rec;
        return null;
    }

    private JsonObject follow(int followerId, int followedId) {
        for (JsonObject f : where("follows", "follower_id", followerId)) if (num(f, "followed_id") == followedId) return f;
        return null;
    }

    private JsonObject person(JsonObject profile) {
        return obj("id", num(profile, "id"), "user_id", num(profile, "creator_user_id"), "name", str(profile, "name"),
                "slug", str(profile, "slug"), "thumbnail", str(profile, "thumbnail"));
    }

    private void alert(int userId, String text, JsonObject from, JsonObject cube) {
        JsonObject a = obj("user_id", userId, "text", text, "date", now(), "unread", true, "conversator", person(from));
        if (cube != null) a.add("attached_qube", obj("id", num(cube, "id"), "link", str(cube, "slug"),
                "name", str(cube, "name"), "thumbnail", handleOf(num(cube, "thumbnail_id"))));
        add("alerts", a);
    }

    /** Rails nested attributes: an entry with an id updates that ingredient, or deletes it with _destroy; one without creates; an unknown id is left alone. */
    private void applyQube(JsonObject cube, JsonObject qube) {
        for (Map.Entry<String, JsonElement> e : qube.entrySet()) {
            if (!e.getKey().equals("ingredients_attributes")) cube.add(e.getKey(), e.getValue());
        }
        JsonArray ings = cube.getAsJsonArray("ingredients");
        if (qube.has("ingredients_attributes")) for (JsonElement e : qube.getAsJsonArray("ingredients_attributes")) {
            JsonObject attrs = e.getAsJsonObject().deepCopy();
            int id = num(attrs, "id");
            boolean hasId = attrs.remove("id") != null;
            JsonElement destroy = attrs.remove("_destroy");
            boolean destroyed = destroy != null && (destroy.getAsString().equals("1") || destroy.getAsString().equals("true"));
            if (!hasId) {
                if (!destroyed) { attrs.addProperty("id", ++nextId); ings.add(attrs); }
                continue;
            }
            JsonObject ing = null;
            for (JsonElement i : ings) if (num(i.getAsJsonObject(), "id") == id) ing = i.getAsJsonObject();
            if (ing == null) continue;
            if (destroyed) ings.remove(ing);
            else for (Map.Entry<String, JsonElement> a : attrs.entrySet()) ing.add(a.getKey(), a.getValue());
        }
        cube.addProperty("updated_at", now());
    }

    private JsonObject editableCube(Req r, int id) {
        JsonObject cube = get("cubes", id);
        owns(r, cube);
        return cube;
    }

    private JsonObject gallery(Req r, int id) {
        JsonObject g = get("galleries", id);
        owns(r, get("cubes", num(g, "qube_id")));
        return g;
    }

    private JsonObject galleryItem(JsonObject g, int assetId) {
        for (JsonElement e : g.getAsJsonArray("items")) if (num(e.getAsJsonObject(), "asset_id") == assetId) return e.getAsJsonObject();
        throw new Fail(404, "not_found");
    }

    private JsonObject messageJson(JsonObject m, int viewerId) {
        return obj("id", num(m, "id"), "date", str(m, "date"), "text", str(m, "text"), "sender_id", num(m, "sender_id"),
                "read_at", m.get("read_at"), "unread", num(m, "recipient_id") == viewerId && str(m, "read_at") == null);
    }

    private List<JsonObject> messagesWith(int me, int other) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : table("messages")) {
            JsonObject m = e.getAsJsonObject();
            int s = num(m, "sender_id"), t = num(m, "recipient_id");
            if ((s == me && t == other) || (s == other && t == me)) list.add(m);
        }
        return list;
    }

    private List<String> emails(Req r) {
        List<String> list = new ArrayList<>();
        for (String e : String.valueOf(r.params.get("emails")).split(",")) if (!e.trim().isEmpty()) list.add(e.trim().toLowerCase(Locale.ROOT));
        return list;
    }

    private JsonObject invitation(int inviterId, String email) {
        for (JsonObject i : where("invitations", "inviter_id", inviterId)) if (email.equals(str(i, "email"))) return i;
        return null;
    }

    // ---- endpoints ----

    private void declareRoutes() {
        String v = "api/v1/";
        // accounts
        route("POST", v + "users", r -> {
            JsonObject body = r.json(), u = body.getAsJsonObject("user");
            String email = String.valueOf(str(u, "email")).toLowerCase(Locale.ROOT), password = str(u, "password");
            if (find("users", "email", email) != null) throw new Fail(409, "email_taken");
            if (!email.contains("@") || password == null || password.length() < 6
                    || !password.equals(str(u, "password_confirmation")) || !u.get("terms_of_use").getAsBoolean())
                throw new Fail(422, "invalid");
            createUser(email, password, str(body, "name"), str(u, "locale"), null).addProperty("confirmed", false);
            return new Res(200, obj("error", "confirm_email"));
        });
        route("POST", v + "users/sign_in", r -> {
            Map<String, String> f = form(new String(r.body, StandardCharsets.UTF_8));
            JsonObject u = find("users", "email", String.valueOf(f.get("email")).toLowerCase(Locale.ROOT));
            if (u == null || !String.valueOf(f.get("password")).equals(str(u, "password"))) throw new Fail(401, "invalid_credentials");
            if (!u.get("confirmed").getAsBoolean())
                return new Res(200, obj("error", "unconfirmed", "description", "Confirm your e-mail address first"));
            return new Res(200, obj("user", publicUser(u)));
        });
        route("POST", v + "users/social_sign_in", r -> {
            JsonObject body = r.json();
            String email = str(body, "email"), uid = str(body, "uid");
            JsonObject u = uid == null ? null : find("users", "uid", uid);
            if (u == null && email != null) u = find("users", "email", email.toLowerCase(Locale.ROOT));
            if (u == null && email == null) return new Res(200, obj("error", "invalid", "description", "No e-mail from the social network"));
            if (u == null) u = createUser(email.toLowerCase(Locale.ROOT), null, str(body, "name"), str(body, "locale"), uid);
            return new Res(200, publicUser(u));
        });
        route("POST", v + "users/password", r -> {
            JsonObject u = find("users", "email", String.valueOf(str(r.json().getAsJsonObject("user"), "email")).toLowerCase(Locale.ROOT));
            if (u == null) throw new Fail(401, "unknown_email");
            u.addProperty("reset_password_sent_at", now());
            return new Res(200, new JsonObject());
        });
        route("DELETE", v + "users/sign_out", r -> {
            me(r).remove("auth_token");
            return new Res(204, null);
        });
        route("POST", v + "devices", r -> {
            String token = str(r.json(), "token");
            table("devices").remove(find("devices", "token", token));
            return new Res(200, add("devices", obj("user_id", num(me(r), "id"), "token", token, "kind", str(r.json(), "kind"))));
        });
        route("DELETE", v + "devices", r -> {
            me(r);
            table("devices").remove(find("devices", "token", str(r.json(), "token")));
            return new Res(204, null);
        });
        // profiles
        route("GET", v + "users/(\\d+)/profile", r -> {
            JsonObject p = profileOf(r.pathInt(1));
            if (p == null) throw new Fail(404, "not_found");
            return new Res(200, profileJson(p, r.user));
        });
        route("GET", v + "profiles/by_slug/([^/]+)", r -> {
            JsonObject p = find("profiles", "slug", r.match.group(1));
            if (p == null) throw new Fail(404, "not_found");
            return new Res(200, profileJson(p, r.user));
        });
        route("GET", v + "business", r -> new Res(200, obj("profile_id", num(profileOf(num(me(r), "id")), "id"))));
        route("PUT", v + "users/me", r -> {
            JsonObject u = r.json().getAsJsonObject("user"), p = profileOf(num(me(r), "id"));
            JsonObject data = p.has("personal_data") ? p.getAsJsonObject("personal_data") : new JsonObject();
            for (String key : new String[]{"birthyear", "city", "country", "gender"}) if (u.has(key)) data.add(key, u.get(key));
            p.add("personal_data", data);
            if (u.has("category_ids")) p.add("category_ids", u.get("category_ids"));
            if (u.has("person_type")) p.add("person_type", u.get("person_type"));
            p.addProperty("updated_at", now());
            return new Res(200, obj("user", publicUser(r.user)));
        });
        route("PUT", v + "profiles/(\\d+)", r -> {
            JsonObject p = get("profiles", r.pathInt(1));
            owns(r, p);
            applyQube(p, r.json().getAsJsonObject("qube"));
            return new Res(204, null);
        });
        route("POST", v + "links", r -> {
            JsonObject link = r.json(), p = profileOf(num(me(r), "id"));
            if (num(link, "id") == 0) {
                JsonObject created = obj("id", ++nextId, "url", str(link, "url"));
                p.getAsJsonArray("links").add(created);
                return new Res(201, created);
            }
            for (JsonElement e : p.getAsJsonArray("links"))
                if (num(e.getAsJsonObject(), "id") == num(link, "id")) {
                    e.getAsJsonObject().addProperty("url", str(link, "url"));
                    return new Res(200, e);
                }
            throw new Fail(404, "not_found");
        });
        route("DELETE", v + "links/(\\d+)", r -> {
            JsonArray links = profileOf(num(me(r), "id")).getAsJsonArray("links");
            for (JsonElement e : links)
                if (num(e.getAsJsonObject(), "id") == r.pathInt(1)) { links.remove(e); return new Res(204, null); }
            throw new Fail(404, "not_found");
        });
        route("POST", v + "assets", r -> {
            JsonObject a = r.json().getAsJsonObject("asset");
            return new Res(201, add("assets", obj("fp_id", str(a, "fp_id"), "content_type", str(a, "content_type"),
                    "url", fileUrl(str(a, "fp_id")), "creator_user_id", num(me(r), "id"))));
        });
        // cubes
        route("GET", v + "qubes/(\\d+)", r -> new Res(200, obj("qube", cubeJson(get("cubes", r.pathInt(1)), r.user))));
        route("GET", v + "qubes/by_slug/([^/]+)", r -> {
            JsonObject c = find("cubes", "slug", r.match.group(1));
            if (c == null) throw new Fail(404, "not_found");
            return new Res(200, cubeJson(c, r.user));
        });
        route("POST", v + "qubes", r -> {
            JsonObject q = r.json().getAsJsonObject("qube"), user = me(r);
            if (str(q, "name") == null || str(q, "name").trim().isEmpty()) throw new Fail(422, "name_required");
            JsonObject cube = obj("type", "Qube", "name", "", "slug", slug(str(q, "name"), "cubes"), "privacy_level", 3,
                    "tag_list", new JsonArray(), "category_ids", new JsonArray(), "ingredients", new JsonArray(),
                    "creator_user_id", num(user, "id"), "creator_profile_id", num(profileOf(num(user, "id")), "id"));
            applyQube(cube, q);
            return new Res(201, obj("qube", cubeJson(add("cubes", cube), user)));
        });
        route("PUT", v + "qubes/(\\d+)", r -> {
            JsonObject profile = find("profiles", "id", r.pathInt(1)), q = r.json().getAsJsonObject("qube");
            if (profile != null) {
                owns(r, profile);
                if (q.has("thumbnail_id")) profile.addProperty("thumbnail", fileUrl(handleOf(num(q, "thumbnail_id"))));
                applyQube(profile, q);
            } else {
                applyQube(editableCube(r, r.pathInt(1)), q);
            }
            return new Res(204, null);
        });
        route("PATCH", v + "qubes/(\\d+)/ingredients", r -> {
            JsonObject cube = editableCube(r, r.pathInt(1));
            applyQube(cube, r.json().getAsJsonObject("qube"));
            return new Res(200, obj("qube", cubeJson(cube, r.user)));
        });
        route("POST", v + "qubes/(\\d+)/ingredients", r -> {
            JsonObject cube = editableCube(r, r.pathInt(1)), ing = r.json().getAsJsonObject("ingredient");
            ing.addProperty("id", ++nextId);
            cube.getAsJsonArray("ingredients").add(ing);
            cube.addProperty("updated_at", now());
            return new Res(201, obj("ingredient", ing));
        });
        route("DELETE", v + "qubes/(\\d+)", r -> {
            JsonObject cube = editableCube(r, r.pathInt(1));
            table("cubes").remove(cube);
            for (JsonObject rec : where("library", "qube_id", r.pathInt(1))) table("library").remove(rec);
            return new Res(204, null);
        });
        route("POST", v + "qubes/(\\d+)/comments", r -> {
            JsonObject comment = r.json().getAsJsonObject("comment"), user = me(r);
            get("cubes", r.pathInt(1));
            if (str(comment, "text") == null || str(comment, "text").trim().isEmpty()) throw new Fail(422, "text_required");
            add("comments", obj("qube_id", r.pathInt(1), "user_id", num(user, "id"), "text", str(comment, "text"), "date", now()));
            return new Res(201, null);
        });
        route("POST", v + "qubes/(\\d+)/galleries", r -> {
            JsonObject g = add("galleries", obj("qube_id", num(editableCube(r, r.pathInt(1)), "id"), "items", new JsonArray()));
            return new Res(201, obj("gallery", obj("id", num(g, "id"), "gallery_items", new JsonArray())));
        });
        route("POST", v + "galleries/(\\d+)/assets/(\\d+)", r -> {
            JsonObject g = gallery(r, r.pathInt(1));
            get("assets", r.pathInt(2));
            g.getAsJsonArray("items").add(obj("asset_id", r.pathInt(2)));
            return new Res(200, obj("id", r.pathInt(1), "asset_id", r.pathInt(2)));
        });
        route("PUT", v + "galleries/(\\d+)/assets/(\\d+)", r -> {
            JsonObject item = galleryItem(gallery(r, r.pathInt(1)), r.pathInt(2)), props = r.json().getAsJsonObject("slide_properties");
            for (Map.Entry<String, JsonElement> e : props.entrySet()) item.add(e.getKey(), e.getValue());
            return new Res(204, null);
        });
        route("DELETE", v + "galleries/(\\d+)/assets/(\\d+)", r -> {
            JsonObject g = gallery(r, r.pathInt(1));
            g.getAsJsonArray("items").remove(galleryItem(g, r.pathInt(2)));
            return new Res(204, null);
        });
        // categories, grid, search
        route("GET", v + "categories", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : table("categories"))
                if (num(e.getAsJsonObject(), "parent_id") == 0) out.add(categoryJson(e.getAsJsonObject(), r.lang));
            return new Res(200, out);
        });
        route("GET", v + "grid", r -> {
            JsonObject grid = obj("body", new JsonArray());
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : table("cubes")) if (num(e.getAsJsonObject(), "privacy_level") == 3) all.add(e.getAsJsonObject());
            JsonObject featured = null;
            for (JsonObject c : newestFirst(all, "updated_at"))
                if (featured == null || promoted(c) && !promoted(featured)) featured = c;
            if (featured != null) grid.add("featured", tile(featured, r.user, 0));
            for (JsonElement e : table("categories")) {
                if (num(e.getAsJsonObject(), "parent_id") != 0) continue;
                JsonArray tiles = page(cubesIn(num(e.getAsJsonObject(), "id")), 1, 10);
                for (int i = 0; i < tiles.size(); i++) tiles.set(i, tile(tiles.get(i).getAsJsonObject(), r.user, i));
                if (tiles.size() > 0) grid.getAsJsonArray("body").add(obj("category", categoryJson(e.getAsJsonObject(), r.lang), "qubes", tiles));
            }
            return new Res(200, grid);
        });
        route("GET", v + "categories/(\\d+)/grid", r -> {
            JsonObject category = get("categories", r.pathInt(1));
            List<JsonObject> cubes = cubesIn(r.pathInt(1));
            JsonArray tiles = page(cubes, r.page(), 10);
            for (int i = 0; i < tiles.size(); i++) tiles.set(i, tile(tiles.get(i).getAsJsonObject(), r.user, (r.page() - 1) * 10 + i));
            JsonObject grid = obj("body", new JsonArray());
            if (!cubes.isEmpty()) grid.add("featured", tile(cubes.get(0), r.user, 0));
            grid.getAsJsonArray("body").add(obj("category", categoryJson(category, r.lang), "qubes", tiles));
            return new Res(200, grid);
        });
        route("GET", v + "search", r -> {
            String q = String.valueOf(r.params.get("q")).toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : table("cubes")) {
                JsonObject c = e.getAsJsonObject();
                boolean match = String.valueOf(str(c, "name")).toLowerCase(Locale.ROOT).contains(q);
                for (JsonElement tag : c.getAsJsonArray("tag_list")) match |= tag.getAsString().toLowerCase(Locale.ROOT).contains(q);
                if (match && num(c, "privacy_level") == 3) found.add(cubeJson(c, r.user));
            }
            for (JsonElement e : table("profiles"))
                if (String.valueOf(str(e.getAsJsonObject(), "name")).toLowerCase(Locale.ROOT).contains(q)) found.add(profileRow(e.getAsJsonObject()));
            return new Res(200, page(newestFirst(found, "updated_at"), r.page(), 20));
        });
        // library, boxes, creations, shares
        route("POST", v + "library_records", r -> {
            JsonObject user = me(r), cube = get("cubes", num(r.json().getAsJsonObject("library_record"), "qube_id"));
            if (record(num(user, "id"), num(cube, "id")) != null) throw new Fail(422, "already_saved");
            JsonObject box = where("boxes", "user_id", num(user, "id")).get(0);
            JsonObject rec = add("library", obj("user_id", num(user, "id"), "qube_id", num(cube, "id"), "box_id", num(box, "id"), "created_at", now()));
            if (num(cube, "creator_user_id") != num(user, "id"))
                alert(num(cube, "creator_user_id"), str(user, "name") + " guardó tu cubo", profileOf(num(user, "id")), cube);
            return new Res(201, rec);
        });
        route("DELETE", v + "library_records/(\\d+)", r -> {
            JsonObject rec = record(num(me(r), "id"), r.pathInt(1));
            if (rec == null) throw new Fail(404, "not_found");
            table("library").remove(rec);
            return new Res(200, new JsonObject());
        });
        route("GET", v + "users/(\\d+)/boxes", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject box : where("boxes", "user_id", r.pathInt(1))) {
                if (!box.get("is_public").getAsBoolean() && (r.user == null || num(r.user, "id") != r.pathInt(1))) continue;
                JsonObject o = box.deepCopy();
                List<JsonObject> recs = where("library", "box_id", num(box, "id"));
                o.addProperty("thumbnail", recs.isEmpty() ? "" : handleOf(num(get("cubes", num(recs.get(recs.size() - 1), "qube_id")), "thumbnail_id")));
                out.add(o);
            }
            return new Res(200, out);
        });
        route("GET", v + "users/(\\d+)/creations", r -> {
            JsonArray out = new JsonArray();
            boolean mine = r.user != null && num(r.user, "id") == r.pathInt(1);
            for (JsonObject c : newestFirst(where("cubes", "creator_user_id", r.pathInt(1)), "updated_at"))
                if (mine || num(c, "privacy_level") == 3) out.add(creation(c));
            return new Res(200, out);
        });
        route("GET", v + "boxes/(\\d+)/qubes", r -> {
            get("boxes", r.pathInt(1));
            JsonArray out = new JsonArray();
            for (JsonObject rec : where("library", "box_id", r.pathInt(1))) out.add(creation(get("cubes", num(rec, "qube_id"))));
            return new Res(200, out);
        });
        route("POST", v + "shares", r -> {
            JsonObject body = r.json();
            return new Res(200, add("shares", obj("user_id", num(me(r), "id"), "qube_id", num(body, "qube_id"), "platform", str(body, "platform"))));
        });
        // follows
        route("GET", v + "profiles/(\\d+)/(followers|followed)", r -> {
            get("profiles", r.pathInt(1));
            boolean followers = r.match.group(2).equals("followers");
            List<JsonObject> people = new ArrayList<>();
            for (JsonObject f : where("follows", followers ? "followed_id" : "follower_id", r.pathInt(1))) {
                JsonObject p = person(get("profiles", num(f, followers ? "follower_id" : "followed_id")));
                p.addProperty("type", "Profile");
                people.add(p);
            }
            return new Res(200, page(people, r.page(), 20));
        });
        route("POST", v + "profiles/(\\d+)/follow", r -> {
            JsonObject target = get("profiles", r.pathInt(1)), mine = profileOf(num(me(r), "id"));
            if (num(target, "id") == num(mine, "id") || follow(num(mine, "id"), r.pathInt(1)) != null) throw new Fail(422, "cannot_follow");
            add("follows", obj("follower_id", num(mine, "id"), "followed_id", r.pathInt(1)));
            alert(num(target, "creator_user_id"), str(mine, "name") + " te sigue", mine, null);
            return new Res(201, null);
        });
        route("DELETE", v + "profiles/(\\d+)/follow", r -> {
            JsonObject f = follow(num(profileOf(num(me(r), "id")), "id"), r.pathInt(1));
            if (f == null) throw new Fail(404, "not_found");
            table("follows").remove(f);
            return new Res(204, null);
        });
        // alerts, conversations, messages
        route("GET", v + "alerts", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject a : where("alerts", "user_id", num(me(r), "id"))) {
                JsonObject o = a.deepCopy();
                o.remove("user_id");
                list.add(o);
            }
            return new Res(200, page(newestFirst(list, "date"), r.page(), r.perPage(20)));
        });
        route("GET", v + "conversations", r -> {
            int me = num(me(r), "id");
            Map<Integer, JsonObject> last = new HashMap<>();
            Map<Integer, Boolean> unread = new HashMap<>();
            for (JsonElement e : table("messages")) {
                JsonObject m = e.getAsJsonObject();
                int other = num(m, "sender_id") == me ? num(m, "recipient_id") : num(m, "sender_id");
                if (num(m, "sender_id") != me && num(m, "recipient_id") != me) continue;
                if (!last.containsKey(other) || str(m, "date").compareTo(str(last.get(other), "date")) >= 0) last.put(other, m);
                unread.put(other, unread.containsKey(other) && unread.get(other) || num(m, "recipient_id") == me && str(m, "read_at") == null);
            }
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<Integer, JsonObject> e : last.entrySet())
                list.add(obj("id", e.getKey(), "conversator", person(profileOf(e.getKey())), "text", str(e.getValue(), "text"),
                        "date", str(e.getValue(), "date"), "unread", unread.get(e.getKey())));
            return new Res(200, page(newestFirst(list, "date"), r.page(), r.perPage(20)));
        });
        route("GET", v + "conversations/(\\d+)/messages", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : messagesWith(num(me(r), "id"), r.pathInt(1))) out.add(messageJson(m, num(r.user, "id")));
            return new Res(200, obj("messages", out));
        });
        route("POST", v + "messages", r -> {
            JsonObject body = r.json();
            get("users", num(body, "user_id"));
            if (str(body, "text") == null || str(body, "text").trim().isEmpty()) throw new Fail(422, "text_required");
            add("messages", obj("sender_id", num(me(r), "id"), "recipient_id", num(body, "user_id"), "text", str(body, "text"), "date", now()));
            return new Res(201, null);
        });
        route("PUT", v + "messages/(\\d+)/read", r -> {
            JsonObject m = get("messages", r.pathInt(1));
            if (num(m, "recipient_id") != num(me(r), "id")) throw new Fail(403, "forbidden");
            if (str(m, "read_at") == null) m.addProperty("read_at", now());
            return new Res(200, messageJson(m, num(r.user, "id")));
        });
        route("PUT", v + "users/(\\d+)/messages/(\\d+)/read", r -> {
            int me = num(me(r), "id");
            for (JsonObject m : messagesWith(me, r.pathInt(1)))
                if (num(m, "recipient_id") == me && num(m, "id") <= r.pathInt(2) && str(m, "read_at") == null) m.addProperty("read_at", now());
            return new Res(200, obj("id", r.pathInt(2)));
        });
        // friends, contacts, invitations
        route("GET", v + "friends", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : where("follows", "follower_id", num(profileOf(num(me(r), "id")), "id"))) {
                JsonObject p = get("profiles", num(f, "followed_id"));
                list.add(obj("id", num(p, "id"), "user_id", num(p, "creator_user_id"), "name", str(p, "name"),
                        "thumbnail", str(p, "thumbnail"), "link", str(p, "slug")));
            }
            return new Res(200, page(list, r.page(), r.perPage(20)));
        });
        route("GET", v + "contacts/check", r -> {
            int me = num(me(r), "id"), mine = num(profileOf(me), "id");
            JsonArray invite = new JsonArray(), canFollow = new JsonArray(), invited = new JsonArray();
            for (String email : emails(r)) {
                JsonObject u = find("users", "email", email);
                if (u != null && num(u, "id") != me) {
                    JsonObject p = profileOf(num(u, "id"));
                    if (follow(mine, num(p, "id")) == null) canFollow.add(obj("id", num(p, "id"), "user_id", num(u, "id"),
                            "name", str(p, "name"), "thumbnail", str(p, "thumbnail"), "link", str(p, "slug")));
                } else if (u == null && invitation(me, email) != null) {
                    invited.add(obj("email", email, "selected", false, "date", str(invitation(me, email), "date")));
                } else if (u == null) {
                    invite.add(email);
                }
            }
            return new Res(200, obj("can_invite_beqbe", invite, "can_follow", canFollow, "can_invite_follow", new JsonArray(), "already_invited", invited));
        });
        route("POST", v + "invitations", r -> {
            int me = num(me(r), "id");
            for (String email : emails(r))
                if (find("users", "email", email) == null && invitation(me, email) == null)
                    add("invitations", obj("inviter_id", me, "email", email, "date", now()));
            return new Res(200, new JsonObject());
        });
        // FileStack: the raw file as the body; it is served back at the answered url
        route("POST", "api/store/S3", r -> {
            String handle = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            files.put(handle, r.body);
            fileTypes.put(handle, r.params.containsKey("mimetype") ? r.params.get("mimetype") : r.contentType);
            return new Res(200, obj("url", fileUrl(handle), "size", r.body.length, "type", fileTypes.get(handle), "filename", r.params.get("filename")));
        });
        route("GET", "api/file/([A-Za-z0-9]+)(/convert)?", r -> {
            if (!files.containsKey(r.match.group(1))) throw new Fail(404, "not_found");
            return r.match.group(1);
        });
    }

    /** The bytes of an uploaded file, or null. */
    public synchronized byte[] file(String handle) {
        return files.get(handle);
    }
}
