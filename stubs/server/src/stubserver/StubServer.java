// Stand-in for the app's backend, which is not reachable here: a small HTTP server (the JDK's
// com.sun.net.httpserver and Gson) serving every route of the app's api/Service.java and
// api/UploadFileService.java from its own state and the seed data in stubs/server/data.
// Start: see README.md; the tests start it in-process on a free loopback port.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Answers the app's HTTP routes from in-memory maps plus seed.json: serve strips leading slashes
 * from the path, tries the registered method-and-pattern pairs in order, and runs the first match
 * while holding the server's monitor, so handlers touch users, crypts and snaps one request at a
 * time. Most handlers answer through ok or fail, both with status 200 and a success flag in the
 * JSON. No matching route gives 404, Unauthorized from Call.user gives 401 and any other exception
 * gives 500, each with a fail-shaped body. Accounts, favourites, check-ins, redeemed coupons, key
 * registrations and snaps live in memory, while clubs, parties, coupons and types come from the
 * seed.
 */
public class StubServer {
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final double CHECK_IN_DISTANCE = 50;
    private static final long SNAP_LIFETIME = 24 * 60 * 60 * 1000L;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final byte[] placeholder;
    private final JsonObject seed;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, CryptRegistration> crypts = new HashMap<>();
    private final Map<Long, SnapRecord> snaps = new LinkedHashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private long nextUserId = 1;
    private long nextSnapId = 1;

    /** One account and what it has done in the app. */
    static class User {
        long id;
        String email, password, nick, name, apiToken, fb, gp, avatar, device, createdAt;
        boolean allclubs, likeclubs;
        Long club;
        final Set<Long> favourites = new HashSet<>();
        final Set<Long> realized = new HashSet<>();
    }

    /** A device key registered through api/crypt/register and the key pair made for it. */
    static class CryptRegistration {
        PublicKey device;
        KeyPair server;
    }

    /** A snap: what the upload registered and, once posted, its encrypted file. */
    static class SnapRecord {
        long id, owner, club;
        String type, description, token, uploadId, sended, expire;
        boolean anonymous;
        long expiresAt;
        byte[] aesKeyText;
        byte[] data;
    }

    /** A request: its body, caller and route parameters. */
    private class Call {
        final HttpExchange exchange;
        final byte[] raw;
        final Matcher route;
        JsonObject body;

        Call(HttpExchange exchange, byte[] raw, Matcher route) {
            this.exchange = exchange;
            this.raw = raw;
            this.route = route;
        }

        JsonObject json() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
                body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
            return body;
        }

        String string(String name) {
            JsonElement e = json().get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long id() {
            return Long.parseLong(route.group(1));
        }

        User user() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
            for (User u : users.values()) if (u.apiToken.equals(token)) return u;
            throw new Unauthorized();
        }

        CryptRegistration crypt() {
            return crypts.get(exchange.getRequestHeaders().getFirst("X-Crypt-Token"));
        }
    }

    private static class Unauthorized extends RuntimeException {
    }

    /** What a route answers: a status, a content type and the bytes. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private final List<Object[]> routes = new ArrayList<>();

    private void route(String method, String path, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(path), handler});
    }

    public StubServer(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        seed = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        placeholder = Files.readAllBytes(data.resolve("placeholder.png"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        routes();
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + server.baseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            reply = new Reply(404, "application/json", json(failBody("Nie znaleziono: " + path)));
            for (Object[] r : routes) {
                Matcher m = ((Pattern) r[1]).matcher(path);
                if (r[0].equals(exchange.getRequestMethod()) && m.matches()) {
                    synchronized (this) {
                        reply = ((Handler) r[2]).handle(new Call(exchange, raw, m));
                    }
                    break;
                }
            }
        } catch (Unauthorized e) {
            reply = new Reply(401, "application/json", json(failBody("Unauthenticated.")));
        } catch (Exception e) {
            reply = new Reply(500, "application/json", json(failBody(String.valueOf(e))));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private void routes() {
        // accounts
        route("POST", "api/register", this::register);
        route("POST", "api/login", this::login);
        route("POST", "api/social/login", this::socialLogin);
        route("POST", "api/device/register", c -> {
            c.user().device = c.string("registration_id");
            return ok(null, null);
        });
        route("POST", "api/account/change-nick", this::changeNick);
        route("POST", "api/account/settings-save", this::saveSettings);
        route("POST", "api/account/remove", c -> {
            users.remove(c.user().id);
            return ok(null, "Konto zostało usunięte");
        });
        route("GET", "api/account/register/club", c -> {
            User user = c.user();
            return ok(user.club == null ? null : club(club(user.club), user), null);
        });
        // clubs
        route("POST", "api/clubs", c -> {
            User user = c.user();
            boolean my = c.json().has("my") && c.json().get("my").getAsBoolean();
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("clubs")) {
                JsonObject club = e.getAsJsonObject();
                if (!my || user.favourites.contains(club.get("id").getAsLong())) list.add(club(club, user));
            }
            return ok(list, null);
        });
        route("GET", "api/clubs/club/(\\d+)", c -> ok(club(club(c.id()), c.user()), null));
        route("GET", "api/clubs/add-like/(\\d+)", c -> {
            club(c.id());
            c.user().favourites.add(c.id());
            return ok(null, "Dodano klub do ulubionych");
        });
        route("GET", "api/clubs/remove-like/(\\d+)", c -> {
            club(c.id());
            c.user().favourites.remove(c.id());
            return ok(null, "Usunięto klub z ulubionych");
        });
        route("GET", "api/clubs/club/(\\d+)/get-events", c -> ok(parties(c.user(), ids(c.id()), null), null));
        route("GET", "api/clubs/club/(\\d+)/get-contact", c -> {
            c.user();
            JsonArray list = new JsonArray();
            int n = 1;
            for (JsonElement e : club(c.id()).getAsJsonArray("contacts")) {
                JsonObject contact = e.getAsJsonObject().deepCopy();
                contact.addProperty("id", c.id() * 100 + n++);
                contact.addProperty("club_id", c.id());
                list.add(contact);
            }
            return ok(list, null);
        });
        route("GET", "api/clubs/club/(\\d+)/get-menu", c -> {
            c.user();
            return ok(club(c.id()).getAsJsonArray("menu"), null);
        });
        route("POST", "api/clubs/club/(\\d+)/get-coupons", c -> ok(coupons(c.user(), null, ids(c.id())), null));
        route("POST", "api/clubs/register-in/(\\d+)", this::registerIn);
        route("POST", "api/clubs/register-out/(\\d+)", c -> {
            User user = c.user();
            JsonObject club = club(c.id());
            user.club = null;
            return ok(club(club, user), "Wymeldowano z klubu " + club.get("name").getAsString());
        });
        // parties and coupons
        route("GET", "api/events/get-types", c -> {
            c.user();
            return ok(seed.getAsJsonArray("event_types"), null);
        });
        route("POST", "api/events", c -> ok(parties(c.user(), ids(c.json(), "clubs"), ids(c.json(), "types")), null));
        route("GET", "api/coupons/get-categories", c -> {
            c.user();
            return ok(seed.getAsJsonArray("coupon_categories"), null);
        });
        route("POST", "api/coupons", c -> ok(coupons(c.user(), ids(c.json(), "categories"), ids(c.json(), "clubs")), null));
        route("POST", "api/coupons/realize/(\\d+)", c -> {
            User user = c.user();
            coupon(c.id());
            if (!user.realized.add(c.id())) return fail("Ten kupon został już wykorzystany");
            return ok(null, "Kupon został wykorzystany");
        });
        // snaps
        route("POST", "api/crypt/register", this::cryptRegister);
        route("POST", "api/media/test", c -> {
            c.user();
            JsonObject test = new JsonObject();
            test.addProperty("text", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, publicKey(c.string("pubkey")), "test".getBytes(StandardCharsets.UTF_8))));
            return ok(test, null);
        });
        route("POST", "api/media/upload", this::uploadLink);
        route("POST", "upload/(\\w+)", this::upload);
        route("POST", "api/media/?", c -> ok(snapList(c.user(), ids(c.json(), "clubs"), false), null));
        route("POST", "api/media/own", c -> ok(snapList(c.user(), null, true), null));
        route("GET", "api/media/download/(\\d+)", this::download);
        route("GET", "media/(\\w+)", c -> {
            for (SnapRecord s : snaps.values())
                if (s.uploadId.equals(c.route.group(1)) && s.data != null) return new Reply(200, "application/octet-stream", s.data);
            return new Reply(404, "application/octet-stream", new byte[0]);
        });
        // images
        route("GET", "images/[\\w.-]+", c -> new Reply(200, "image/png", placeholder));
        route("GET", "avatars/([\\w.-]+)", c -> {
            byte[] avatar = avatars.get(c.route.group(1));
            return avatar != null ? new Reply(200, "image/jpeg", avatar) : new Reply(404, "image/jpeg", new byte[0]);
        });
    }

    // accounts

    private Reply register(Call c) {
        String email = c.string("email"), password = c.string("password"), nick = c.string("nick");
        List<String> errors = new ArrayList<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Niepoprawny adres e-mail");
        else if (userByEmail(email) != null) errors.add("Ten adres e-mail jest już zajęty");
        if (password == null || password.length() < 6 || password.length() > 30) errors.add("Hasło musi mieć od 6 do 30 znaków");
        if (nick == null || nick.trim().isEmpty()) errors.add("Podaj imię");
        if (!errors.isEmpty()) return fail(null, errors);
        User user = newUser(email);
        user.password = password;
        user.name = nick;
        user.nick = nick;
        return ok(user(user), "Konto zostało założone. Witamy, " + nick + "!");
    }

    private Reply login(Call c) {
        User user = userByEmail(c.string("email"));
        if (user == null || user.password == null || !user.password.equals(c.string("password")))
            return fail("Nieprawidłowy e-mail lub hasło");
        return ok(user(user), null);
    }

    private Reply socialLogin(Call c) {
        String token = c.string("token"), driver = c.string("driver");
        if (token == null || token.isEmpty() || !("fb".equals(driver) || "gp".equals(driver)))
            return fail("Nieprawidłowe logowanie społecznościowe");
        for (User u : users.values())
            if (token.equals("fb".equals(driver) ? u.fb : u.gp)) return ok(user(u), null);
        User user = newUser(driver + "-" + token + "@social.example");
        if ("fb".equals(driver)) user.fb = token;
        else user.gp = token;
        return ok(user(user), null);
    }

    private Reply changeNick(Call c) {
        User user = c.user();
        String nick = c.string("nick");
        if (nick == null || nick.trim().isEmpty()) return fail("Pseudonim nie może być pusty");
        user.nick = nick.trim();
        return ok(user(user), null);
    }

    private Reply saveSettings(Call c) {
        User user = c.user();
        Map<String, byte[]> parts = multipart(c);
        if (parts == null) return fail("Oczekiwano danych multipart");
        if (parts.containsKey("allclubs")) user.allclubs = "true".equals(new String(parts.get("allclubs"), StandardCharsets.UTF_8));
        if (parts.containsKey("likeclubs")) user.likeclubs = "true".equals(new String(parts.get("likeclubs"), StandardCharsets.UTF_8));
        byte[] avatar = parts.get("avatar");
        if (avatar != null) {
            String name = user.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
            avatars.put(name, avatar);
            user.avatar = "avatars/" + name;
        }
        return ok(user(user), "Ustawienia zostały zapisane");
    }

    private User newUser(String email) {
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        user.apiToken = UUID.randomUUID().toString().replace("-", "");
        user.createdAt = now(System.currentTimeMillis());
        users.put(user.id, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    private JsonObject user(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("created_at", u.createdAt);
        o.addProperty("name", u.name);
        o.addProperty("nick", u.nick);
        o.addProperty("email", u.email);
        o.addProperty("api_token", u.apiToken);
        o.addProperty("fb", u.fb);
        o.addProperty("gp", u.gp);
        o.addProperty("avatar", u.avatar);
        o.addProperty("allclubs", u.allclubs);
        o.addProperty("likeclubs", u.likeclubs);
        return o;
    }

    // clubs, parties, coupons

    private JsonObject club(long id) {
        for (JsonElement e : seed.getAsJsonArray("clubs"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new IllegalArgumentException("no club " + id);
    }

    private JsonObject club(JsonObject seedClub, User user) {
        long id = seedClub.get("id").getAsLong();
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "lat", "lng", "address", "description", "add_snap"}) o.add(key, seedClub.get(key));
        o.addProperty("image", url(seedClub.get("image").getAsString()));
        int count = 0;
        for (User u : users.values()) if (u.club != null && u.club == id) count++;
        o.addProperty("count_user", count);
        o.addProperty("favourite", user.favourites.contains(id));
        return o;
    }

    private Reply registerIn(Call c) {
        User user = c.user();
        JsonObject club = club(c.id());
        JsonObject body = c.json();
        if (!body.has("latitude") || !body.has("longitude")) return fail("Brak lokalizacji");
        double distance = distance(body.get("latitude").getAsDouble(), body.get("longitude").getAsDouble(),
                club.get("lat").getAsDouble(), club.get("lng").getAsDouble());
        if (distance > CHECK_IN_DISTANCE)
            return fail(String.format(Locale.US, "Jesteś %.0f m od klubu; zameldowanie jest możliwe do %.0f m", distance, CHECK_IN_DISTANCE));
        user.club = c.id();
        return ok(club(club, user), "Zameldowano w klubie " + club.get("name").getAsString());
    }

    /** Metres between two points on a sphere of the Earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371009 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray parties(User user, Set<Long> clubs, Set<Long> types) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("parties")) {
            JsonObject p = e.getAsJsonObject();
            long club = p.get("club_id").getAsLong(), type = p.get("type_id").getAsLong();
            if (clubs != null && !clubs.contains(club) || types != null && !types.contains(type)) continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "club_id", "name", "description", "startdate", "poster"}) o.add(key, p.get(key));
            o.add("club", club(club(club), user));
            for (JsonElement t : seed.getAsJsonArray("event_types"))
                if (t.getAsJsonObject().get("id").getAsLong() == type) o.add("event_type", t);
            list.add(o);
        }
        return list;
    }

    private JsonObject coupon(long id) {
        for (JsonElement e : seed.getAsJsonArray("coupons"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new IllegalArgumentException("no coupon " + id);
    }

    private JsonArray coupons(User user, Set<Long> categories, Set<Long> clubs) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject cp = e.getAsJsonObject();
            if (categories != null && !categories.contains(cp.get("category_id").getAsLong())
                    || clubs != null && !clubs.contains(cp.get("club_id").getAsLong())) continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "title", "description", "discount", "unit", "signature"}) o.add(key, cp.get(key));
            o.addProperty("image", url(cp.get("image").getAsString()));
            o.add("club", club(club(cp.get("club_id").getAsLong()), user));
            list.add(o);
        }
        return list;
    }

    /** The ids of a list field; null (no filter) when it is absent or empty. */
    private static Set<Long> ids(JsonObject body, String field) {
        JsonElement e = body.get(field);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return null;
        Set<Long> ids = new HashSet<>();
        for (JsonElement id : e.getAsJsonArray()) ids.add(id.getAsLong());
        return ids;
    }

    private static Set<Long> ids(long id) {
        Set<Long> ids = new HashSet<>();
        ids.add(id);
        return ids;
    }

    // snaps

    private Reply cryptRegister(Call c) throws Exception {
        c.user();
        CryptRegistration registration = new CryptRegistration();
        registration.device = publicKey(c.string("pubkey"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        registration.server = generator.generateKeyPair();
        String token = UUID.randomUUID().toString();
        crypts.put(token, registration);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("pubkey", Base64.getEncoder().encodeToString(registration.server.getPublic().getEncoded()));
        // the protocol hands the device the private half of the pair made for it; the app stores it unused
        o.addProperty("privkey", Base64.getEncoder().encodeToString(registration.server.getPrivate().getEncoded()));
        return ok(o, null);
    }

    private Reply uploadLink(Call c) throws Exception {
        User user = c.user();
        CryptRegistration crypt = c.crypt();
        if (crypt == null) return fail("Brak klucza szyfrowania");
        if (user.club == null || !club(user.club).get("add_snap").getAsBoolean()) return fail("Zamelduj się w klubie, aby dodać snapa");
        String key = c.string("key"), token = c.string("token");
        if (key == null || token == null) return fail("Brak klucza lub tokenu snapa");
        SnapRecord snap = new SnapRecord();
        snap.aesKeyText = rsa(Cipher.DECRYPT_MODE, crypt.server.getPrivate(), Base64.getMimeDecoder().decode(key));
        snap.id = nextSnapId++;
        snap.owner = user.id;
        snap.club = user.club;
        snap.type = "video".equals(c.string("type")) ? "video" : "image";
        snap.description = c.string("description");
        snap.anonymous = c.json().has("anonymous") && c.json().get("anonymous").getAsInt() == 1;
        snap.token = token.trim();
        long now = System.currentTimeMillis();
        snap.sended = now(now);
        snap.expiresAt = now + SNAP_LIFETIME;
        snap.expire = now(snap.expiresAt);
        snap.uploadId = uploadId();
        snaps.put(snap.id, snap);
        JsonObject source = new JsonObject();
        source.addProperty("base", baseUrl());
        source.addProperty("path", "upload/" + snap.uploadId);
        JsonObject link = new JsonObject();
        link.add("source", source);
        return ok(link, null);
    }

    private Reply upload(Call c) {
        Map<String, byte[]> parts = multipart(c);
        byte[] media = parts == null ? null : parts.get("media");
        if (media == null) return fail("Brak pliku");
        for (SnapRecord s : snaps.values()) {
            if (s.uploadId.equals(c.route.group(1)) && s.data == null) {
                s.data = media;
                return ok(null, "Snap został wysłany");
            }
        }
        return fail("Nieprawidłowy adres wysyłki");
    }

    private Reply download(Call c) throws Exception {
        User user = c.user();
        CryptRegistration crypt = c.crypt();
        SnapRecord snap = snaps.get(c.id());
        if (crypt == null) return fail("Brak klucza szyfrowania");
        if (snap == null || snap.data == null) return fail("Snap nie istnieje");
        JsonObject o = snap(snap, user);
        o.addProperty("key", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, crypt.device, snap.aesKeyText)));
        JsonObject source = new JsonObject();
        source.addProperty("source", baseUrl() + "media/" + snap.uploadId);
        o.add("source", source);
        return ok(o, null);
    }

    private JsonArray snapList(User user, Set<Long> clubs, boolean own) {
        JsonArray list = new JsonArray();
        List<SnapRecord> newestFirst = new ArrayList<>(snaps.values());
        java.util.Collections.reverse(newestFirst);
        for (SnapRecord s : newestFirst) {
            if (s.data == null || s.expiresAt < System.currentTimeMillis() && !own) continue;
            if (own ? s.owner != user.id : clubs != null && !clubs.contains(s.club)) continue;
            list.add(snap(s, user));
        }
        return list;
    }

    private JsonObject snap(SnapRecord s, User user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("type", s.type);
        o.addProperty("description", s.description);
        o.add("thumbs", JsonNull.INSTANCE);
        o.addProperty("token", s.token);
        o.add("club", club(club(s.club), user));
        User owner = users.get(s.owner);
        o.addProperty("author", s.anonymous || owner == null ? null : owner.nick);
        o.addProperty("sended", s.sended);
        o.addProperty("expire", s.expire);
        o.addProperty("me", s.owner == user.id);
        return o;
    }

    private String uploadId() {
        String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 12; i++) id.append(letters.charAt(random.nextInt(letters.length())));
        return id.toString();
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    // wire helpers

    private String url(String path) {
        return path == null || path.isEmpty() ? "" : baseUrl() + path;
    }

    private static String now(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private Reply ok(JsonElement items, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        o.add("errors", JsonNull.INSTANCE);
        o.add("items", items == null ? JsonNull.INSTANCE : items);
        return new Reply(200, "application/json", json(o));
    }

    private Reply fail(String message, List<String> errors) {
        JsonObject o = failBody(message);
        o.add("errors", gson.toJsonTree(errors));
        return new Reply(200, "application/json", json(o));
    }

    private Reply fail(String error) {
        return new Reply(200, "application/json", json(failBody(error)));
    }

    private static JsonObject failBody(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", error);
        o.addProperty("errors", error);
        o.add("items", JsonNull.INSTANCE);
        return o;
    }

    private byte[] json(JsonObject o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by name, or null for another content type. */
    private static Map<String, byte[]> multipart(Call c) {
        String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/") || !boundary.find()) return null;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(c.raw, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;                      // past the delimiter's CRLF
            int next = indexOf(c.raw, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(c.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(c.raw, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] value = new byte[next - 2 - (headersEnd + 4)];          // the CRLF before the delimiter
                System.arraycopy(c.raw, headersEnd + 4, value, 0, value.length);
                parts.put(name.group(1), value);
            }
            at = next;
        }
        return parts;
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
