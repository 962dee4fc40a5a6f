// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * The in-memory state, seeded from a JSON file on the class path. Requests are handled one at a
 * time on the HTTP dispatcher thread; the maps test code reads from other threads are concurrent.
 */
final class Db {
    static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Keys of the User shape (spec §2) that every rendered user carries, null when unset. */
    static final String[] USER_KEYS = {"username", "e_mail", "register_date", "account_type",
            "position_type", "position_description", "lat", "lng", "date_of_birth", "place_of_birth",
            "country_code", "city", "zip_code", "address", "name", "surname", "gender",
            "feedback_positive", "feedback_negative", "profile_status", "profile_status_date",
            "ad_counter", "phone", "navigator_date_expiry", "default_currency", "default_language",
            "default_timezone", "default_country", "check_in", "ban", "delivery_info"};

    static final class User {
        final long id;
        String password;
        final JsonObject profile;   // the public User keys, as stored and returned
        JsonObject store;           // Store shape, store accounts only
        JsonArray paymentMethods = new JsonArray();
        String avatarPath;          // key in Db.media

        User(long id, JsonObject profile) {
            this.id = id;
            this.profile = profile;
        }

        String username() { return text(profile, "username"); }
        String email() { return text(profile, "e_mail"); }
        int accountType() { return profile.get("account_type").getAsInt(); }
    }

    /** A login: the token maps to the user; provider is set when it came from auth-providers. */
    record Session(long userId, String provider) {}

    record Media(byte[] bytes, String contentType) {}

    /** What a user who never uploaded an avatar shows: a plain grey square. */
    static final String DEFAULT_AVATAR = "avatars/default.png";

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Long> providerLinks = new HashMap<>();         // "google:<identity>" -> user id
    final Map<String, String> recoveryCodes = new ConcurrentHashMap<>(); // lower-case e-mail -> code
    final Map<String, Media> media = new ConcurrentHashMap<>();      // "avatars/7-1.jpg" -> bytes
    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> deliveryMethods = new ArrayList<>();
    final List<JsonObject> geoareas = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();  // receiver/sender as user ids
    final List<JsonObject> devices = new CopyOnWriteArrayList<>();
    volatile String versionMode = "NONE";
    private long nextId = 1000;

    static Db load(String resource) {
        InputStream in = Db.class.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException("seed data not on the class path: " + resource);
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Db db = new Db();
        db.media.put(DEFAULT_AVATAR, new Media(greySquarePng(), "image/png"));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            long id = o.remove("id").getAsLong();
            String password = o.remove("password").getAsString();
            JsonElement providers = o.remove("providers");
            JsonElement store = o.remove("store");
            JsonElement payments = o.remove("payment_methods");
            User u = db.addUser(id, o, password);
            if (store != null && store.isJsonObject()) u.store = store.getAsJsonObject();
            if (payments != null && payments.isJsonArray()) u.paymentMethods = payments.getAsJsonArray();
            if (providers != null) {
                for (Map.Entry<String, JsonElement> p : providers.getAsJsonObject().entrySet()) {
                    db.providerLinks.put(p.getKey() + ":" + p.getValue().getAsString(), id);
                }
            }
        }
        addAll(db.categories, seed.getAsJsonArray("categories"));
        addAll(db.deliveryMethods, seed.getAsJsonArray("delivery_methods"));
        addAll(db.geoareas, seed.getAsJsonArray("geoareas"));
        addAll(db.notifications, seed.getAsJsonArray("notifications"));
        return db;
    }

    private static void addAll(List<JsonObject> to, JsonArray from) {
        for (JsonElement e : from) to.add(e.getAsJsonObject());
    }

    long newId() {
        return nextId++;
    }

    User addUser(long id, JsonObject profile, String password) {
        for (String k : USER_KEYS) if (!profile.has(k)) profile.add(k, JsonNull.INSTANCE);
        User u = new User(id, profile);
        u.password = password;
        users.put(id, u);
        return u;
    }

    /** By username or e-mail, case-insensitive. */
    User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null) return null;
        for (User u : users.values()) {
            if (usernameOrEmail.equalsIgnoreCase(u.username()) || usernameOrEmail.equalsIgnoreCase(u.email())) return u;
        }
        return null;
    }

    User findByUsername(String username) {
        for (User u : users.values()) if (username.equalsIgnoreCase(u.username())) return u;
        return null;
    }

    User findByEmail(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email())) return u;
        return null;
    }

    // ---- rendering ----

    /** The User shape; "store" and "payment_methods" only when listed in expand. */
    JsonObject userJson(User u, Req req, Set<String> expand) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        for (Map.Entry<String, JsonElement> e : u.profile.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        o.add("avatar", imageUrls(req.url("media/" + (u.avatarPath == null ? DEFAULT_AVATAR : u.avatarPath))));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + u.id)));
        if (expand.contains("store") && u.store != null) {
            JsonObject store = u.store.deepCopy();
            String storeUrl = req.url("stores/" + store.get("id").getAsLong());
            JsonObject storeLinks = new JsonObject();
            storeLinks.add("self", Pages.href(storeUrl));
            store.add("_links", storeLinks);
            o.add("store", store);
            links.add("store", Pages.href(storeUrl));
        }
        if (expand.contains("payment_methods")) o.add("payment_methods", u.paymentMethods.deepCopy());
        o.add("_links", links);
        return o;
    }

    /** ImageUrls shape; the stand-in keeps one size, so all three point at the same file. */
    static byte[] greySquarePng() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    static JsonObject imageUrls(String url) {
        JsonObject o = new JsonObject();
        o.add("default", Pages.href(url));
        o.add("thumb", Pages.href(url));
        o.add("medium", Pages.href(url));
        return o;
    }

    static String now() {
        return DATE_TIME.format(Instant.now());
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
