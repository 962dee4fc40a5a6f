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
import java.util.HashSet;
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

    /**
     * Keys of the User shape (spec §2) that every rendered user carries, null when unset; "ban"
     * is not stored but computed per caller, "ad_counter" from the user's published ads (userJson).
     */
    static final String[] USER_KEYS = {"username", "e_mail", "register_date", "account_type",
            "position_type", "position_description", "lat", "lng", "date_of_birth", "place_of_birth",
            "country_code", "city", "zip_code", "address", "name", "surname", "gender",
            "feedback_positive", "feedback_negative", "profile_status", "profile_status_date",
            "phone", "navigator_date_expiry", "default_currency", "default_language",
            "default_timezone", "default_country", "check_in", "delivery_info"};

    /**
     * Plain keys of the Ad shape (spec §2) that every rendered ad carries, null when unset;
     * in_showcase (JSON boolean) defaults to false and attributes (JSON text) to "{}".
     */
    static final String[] AD_KEYS = {"type", "name", "description", "active", "barter", "rent",
            "position_type", "position_description", "lat", "lng", "price", "fixed_price",
            "discount_percentage", "discount_percentage_date_expiry", "date_insert", "date_update",
            "date_expiry", "conditions", "visits", "status", "multiple_quantity", "highligthed",
            "full_price", "currency", "video_max_items"};

    static final class User {
        final long id;
        String password;
        final JsonObject profile;   // the public User keys, as stored and returned
        JsonObject store;           // Store shape, store accounts only; keeps ingoing_calls too
        final List<UserPayment> payments = new ArrayList<>();
        String avatarPath;          // key in Db.media

        User(long id, JsonObject profile) {
            this.id = id;
            this.profile = profile;
        }

        String username() { return text(profile, "username"); }
        String email() { return text(profile, "e_mail"); }
        int accountType() { return profile.get("account_type").getAsInt(); }
    }

    /** An ad: its plain Ad keys plus the owner, category and delivery methods it links to. */
    static final class Ad {
        final long id;
        final long ownerId;
        long categoryId;
        final JsonObject fields;    // the AD_KEYS, as stored and returned
        final List<AdDelivery> deliveries = new ArrayList<>();
        final List<Long> tagIds = new ArrayList<>();
        final List<GalleryImage> gallery = new ArrayList<>();
        String imagePath;           // key in Db.media
        final List<Long> videoIds = new ArrayList<>();              // VideosApi: ids in Db.videos
        final List<JsonObject> pendingUploads = new ArrayList<>();  // VideoPendingUpload shape

        Ad(long id, long ownerId, JsonObject fields) {
            this.id = id;
            this.ownerId = ownerId;
            this.fields = fields;
        }

        int type() { return fields.get("type").getAsInt(); }
        /** A 0/1 flag or other int key, 0 when null. */
        int flag(String key) { return fields.get(key).isJsonNull() ? 0 : fields.get(key).getAsInt(); }
        Double number(String key) { return fields.get(key).isJsonNull() ? null : fields.get(key).getAsDouble(); }
        boolean inShowcase() { return fields.get("in_showcase").getAsBoolean(); }

        /** Status 0 and date_expiry (if any) still ahead; the date format sorts as text. */
        boolean published() {
            String expiry = text(fields, "date_expiry");
            return flag("status") == 0 && (expiry == null || expiry.compareTo(now()) > 0);
        }

        /** Status 0 but date_expiry passed: it can be renewed. */
        boolean expired() {
            return flag("status") == 0 && !published();
        }
    }

    /** One delivery method of an ad (AdDeliveryMethod): join id and method code. */
    record AdDelivery(long id, String code) {}

    /** One extra picture of an ad (ImageGallery); path is the key in Db.media. */
    record GalleryImage(long id, String dateInsert, String path) {}

    /** A payment method a user accepts (UserPaymentMethod): join id and method code. */
    record UserPayment(long id, String code, String dateInsert) {}

    /** userId favourited adId (FavoriteLink). */
    record Favorite(long id, long userId, long adId, String dateInsert) {}

    /** followerId follows followedId (FollowLink). */
    record Follow(long id, long followerId, long followedId, String dateInsert) {}

    /** userId banned bannedId (BannedUser). */
    record Ban(long id, long userId, long bannedId, String dateInsert) {}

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
    final Map<Long, Ad> ads = new LinkedHashMap<>();
    final List<JsonObject> tags = new ArrayList<>();                // {id, value}
    final List<JsonObject> paymentMethods = new ArrayList<>();      // PaymentMethod shape
    final List<JsonObject> reportTypes = new ArrayList<>();         // ReportReason shape
    final List<JsonObject> reports = new ArrayList<>();             // as POST ads/reports stored them
    final List<JsonObject> targets = new ArrayList<>();             // gamification: code, name, description, goals
    final List<Favorite> favorites = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<Ban> bans = new ArrayList<>();
    final List<JsonObject> places = new ArrayList<>();              // Google Places stand-in
    final Map<String, JsonObject> ipLocations = new HashMap<>();     // ipstack stand-in: address -> codes
    final List<JsonObject> addresses = new ArrayList<>();           // Address shape (AddressesApi)
    final List<JsonObject> deals = new ArrayList<>();               // as DealsApi stores them
    final List<JsonObject> actions = new ArrayList<>();             // as DealsApi stores them
    final List<JsonObject> closedDeals = new ArrayList<>();         // ProfileApi: each with its "feedbacks" actions
    final List<JsonObject> venues = new ArrayList<>();              // Foursquare stand-in
    final List<JsonObject> facebookUsers = new ArrayList<>();       // Facebook Graph stand-in
    final List<JsonObject> gdoCampaigns = new ArrayList<>();        // GdoApi: each with its theme, items and pdvs
    final List<JsonObject> showcases = new ArrayList<>();           // ShowcaseApi: rif_ad shown in rif_geo_area
    final List<JsonObject> playstoreProducts = new ArrayList<>();   // CreditsApi: IAPItem shape
    final List<JsonObject> creditTransactions = new ArrayList<>();  // CreditsApi: CreditTransaction shape + rif_user
    final List<JsonObject> promotions = new ArrayList<>();          // CreditsApi: Promotion shape + country_code, codes
    final Set<String> usedPurchaseTokens = new HashSet<>();         // CreditsApi: Play tokens already credited
    volatile PlayPurchases play;                                    // Google Play's answer about a token; null: none paid
    final List<JsonObject> videos = new ArrayList<>();              // Video shape + rif_user (VideosApi)
    final List<JsonObject> pushes = new CopyOnWriteArrayList<>();   // FCM data messages sent: rif_user, data
    final List<JsonObject> storeProducts = new ArrayList<>();       // Product shape (SellApi)
    volatile String versionMode = "NONE";
    private long nextId = 1000;

    static Db load(String resource) {
        InputStream in = Db.class.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException("seed data not on the class path: " + resource);
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Db db = new Db();
        db.media.put(DEFAULT_AVATAR, new Media(squarePng(Color.GRAY), "image/png"));
        addAll(db.paymentMethods, seed.getAsJsonArray("payment_methods"));
        long userPaymentId = 1;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            long id = o.remove("id").getAsLong();
            String password = o.remove("password").getAsString();
            JsonElement providers = o.remove("providers");
            JsonElement store = o.remove("store");
            JsonElement payments = o.remove("payment_methods");
            User u = db.addUser(id, o, password);
            if (store != null && store.isJsonObject()) u.store = store.getAsJsonObject();
            if (payments != null) {
                for (JsonElement code : payments.getAsJsonArray()) {
                    u.payments.add(new UserPayment(userPaymentId++, code.getAsString(), text(o, "register_date")));
                }
            }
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
        addAll(db.tags, seed.getAsJsonArray("tags"));
        addAll(db.reportTypes, seed.getAsJsonArray("report_types"));
        addAll(db.targets, seed.getAsJsonArray("targets"));
        long joinId = 1, galleryId = 1;
        for (JsonElement e : seed.getAsJsonArray("ads")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Ad ad = new Ad(o.remove("id").getAsLong(), o.remove("rif_user").getAsLong(), o);
            ad.categoryId = o.remove("rif_category").getAsLong();
            for (JsonElement code : o.remove("delivery_methods").getAsJsonArray()) {
                ad.deliveries.add(new AdDelivery(joinId++, code.getAsString()));
            }
            JsonElement tagIds = o.remove("tags");
            if (tagIds != null) for (JsonElement t : tagIds.getAsJsonArray()) ad.tagIds.add(t.getAsLong());
            JsonElement extra = o.remove("gallery_images");
            for (int i = 1; extra != null && i <= extra.getAsInt(); i++) {
                String path = "ads/" + ad.id + "-" + i + ".png";
                db.media.put(path, new Media(squarePng(Color.getHSBColor((ad.id * 0.618f + i * 0.2f) % 1f, 0.4f, 0.7f)), "image/png"));
                ad.gallery.add(new GalleryImage(galleryId++, text(o, "date_insert"), path));
            }
            for (String k : AD_KEYS) if (!o.has(k)) o.add(k, JsonNull.INSTANCE);
            if (!o.has("in_showcase")) o.addProperty("in_showcase", false);
            if (!o.has("attributes")) o.addProperty("attributes", "{}");
            ad.imagePath = "ads/" + ad.id + ".png";
            db.media.put(ad.imagePath, new Media(squarePng(Color.getHSBColor(ad.id * 0.618f % 1f, 0.6f, 0.85f)), "image/png"));
            db.ads.put(ad.id, ad);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            JsonObject f = e.getAsJsonObject();
            db.follows.add(new Follow(f.get("id").getAsLong(), f.get("follower").getAsLong(),
                    f.get("followed").getAsLong(), text(f, "date_insert")));
        }
        addAll(db.places, seed.getAsJsonArray("places"));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("ip_locations").entrySet()) {
            db.ipLocations.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("favorites")) {
            JsonObject f = e.getAsJsonObject();
            db.favorites.add(new Favorite(f.get("id").getAsLong(), f.get("rif_user").getAsLong(),
                    f.get("rif_ad").getAsLong(), text(f, "date_insert")));
        }
        for (JsonElement e : seed.getAsJsonArray("bans")) {
            JsonObject b = e.getAsJsonObject();
            db.bans.add(new Ban(b.get("id").getAsLong(), b.get("rif_user").getAsLong(),
                    b.get("rif_banned_user").getAsLong(), text(b, "date_insert")));
        }
        addAll(db.closedDeals, seed.getAsJsonArray("closed_deals"));
        addAll(db.venues, seed.getAsJsonArray("venues"));
        addAll(db.facebookUsers, seed.getAsJsonArray("facebook_users"));
        addAll(db.gdoCampaigns, seed.getAsJsonArray("gdo_campaigns"));
        addAll(db.showcases, seed.getAsJsonArray("showcases"));
        for (JsonObject s : db.showcases) db.ads.get(s.get("rif_ad").getAsLong()).fields.addProperty("in_showcase", true);
        addAll(db.playstoreProducts, seed.getAsJsonArray("playstore_products"));
        addAll(db.creditTransactions, seed.getAsJsonArray("credit_transactions"));
        addAll(db.promotions, seed.getAsJsonArray("promotions"));
        if (seed.has("videos")) {
            for (JsonElement e : seed.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                for (JsonElement ad : v.remove("ads").getAsJsonArray()) db.ads.get(ad.getAsLong()).videoIds.add(v.get("id").getAsLong());
                db.videos.add(v);
            }
        }
        if (seed.has("store_products")) addAll(db.storeProducts, seed.getAsJsonArray("store_products"));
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

    /** The store account whose Store has this id, or null. */
    User findByStoreId(long storeId) {
        for (User u : users.values()) if (u.store != null && u.store.get("id").getAsLong() == storeId) return u;
        return null;
    }

    Favorite favorite(long userId, long adId) {
        for (Favorite f : favorites) if (f.userId() == userId && f.adId() == adId) return f;
        return null;
    }

    Follow follow(long followerId, long followedId) {
        for (Follow f : follows) if (f.followerId() == followerId && f.followedId() == followedId) return f;
        return null;
    }

    Ban ban(long userId, long bannedId) {
        for (Ban b : bans) if (b.userId() == userId && b.bannedId() == bannedId) return b;
        return null;
    }

    /** The PaymentMethod with this code, or null. */
    JsonObject paymentMethod(String code) {
        for (JsonObject m : paymentMethods) if (code.equals(text(m, "code"))) return m;
        return null;
    }

    JsonObject address(long id) {
        for (JsonObject a : addresses) if (a.get("id").getAsLong() == id) return a;
        return null;
    }

    // ---- rendering ----

    /** How many of u's ads are published (open, not expired). */
    long publishedAds(User u) {
        return ads.values().stream().filter(a -> a.ownerId == u.id && a.published()).count();
    }

    /**
     * The User shape, ad_counter counting u's published ads; "store" and "payment_methods" (PaymentMethod objects) only when listed in
     * expand, "followed" (FollowLinkSimple) only when listed and the caller follows u. "ban" tells
     * whether the caller banned u (UserDetailFragment's block / unblock button).
     */
    JsonObject userJson(User u, Req req, Set<String> expand) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        for (Map.Entry<String, JsonElement> e : u.profile.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        o.addProperty("ad_counter", publishedAds(u));
        o.add("avatar", imageUrls(req.url("media/" + (u.avatarPath == null ? DEFAULT_AVATAR : u.avatarPath))));
        o.addProperty("ban", req.caller != null && ban(req.caller.id, u.id) != null);
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + u.id)));
        if (expand.contains("store") && u.store != null) {
            o.add("store", storeJson(u, req, Set.of()));
            links.add("store", Pages.href(req.url("stores/" + u.store.get("id").getAsLong())));
        }
        if (expand.contains("payment_methods")) {
            JsonArray methods = new JsonArray();
            for (UserPayment p : u.payments) {
                JsonObject m = paymentMethod(p.code());
                if (m != null) methods.add(m.deepCopy());
            }
            o.add("payment_methods", methods);
        }
        Follow follow = req.caller == null ? null : follow(req.caller.id, u.id);
        if (expand.contains("followed") && follow != null) o.add("followed", followLinkSimple(follow));
        o.add("_links", links);
        return o;
    }

    /** The Store shape of a store account, with _links.self; "user" only when listed in expand. */
    JsonObject storeJson(User owner, Req req, Set<String> expand) {
        JsonObject store = owner.store.deepCopy();
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("stores/" + store.get("id").getAsLong())));
        links.add("user", Pages.href(req.url("users/" + owner.id)));
        store.add("_links", links);
        if (expand.contains("user")) store.add("user", userJson(owner, req, Set.of()));
        return store;
    }

    /** FollowLinkSimple: what POST users/{me}/followed answers and a User's "followed" holds. */
    static JsonObject followLinkSimple(Follow f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id());
        o.addProperty("date_insert", f.dateInsert());
        o.addProperty("date_update", f.dateInsert());
        return o;
    }

    /** FollowLink with both users embedded; nested expand per side ("followed.store" -> followed's store). */
    JsonObject followLink(Follow f, Req req, Set<String> expand) {
        JsonObject o = followLinkSimple(f);
        o.add("follower", userJson(users.get(f.followerId()), req, nested(expand, "follower")));
        o.add("followed", userJson(users.get(f.followedId()), req, nested(expand, "followed")));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + f.followerId() + "/followed/" + f.id())));
        links.add("follower", Pages.href(req.url("users/" + f.followerId())));
        links.add("followed", Pages.href(req.url("users/" + f.followedId())));
        o.add("_links", links);
        return o;
    }

    /** FavoriteLink: id, date_insert, _links.user / _links.ad (the client takes both ids from there). */
    static JsonObject favoriteLink(Favorite f, Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id());
        o.addProperty("date_insert", f.dateInsert());
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + f.userId() + "/ads/favorites/" + f.adId())));
        links.add("user", Pages.href(req.url("users/" + f.userId())));
        links.add("ad", Pages.href(req.url("ads/" + f.adId())));
        o.add("_links", links);
        return o;
    }

    /** Tag shape; count = how many ads carry the tag. */
    JsonObject tagJson(JsonObject tag, Req req) {
        long id = tag.get("id").getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("value", text(tag, "value"));
        o.addProperty("count", ads.values().stream().filter(a -> a.tagIds.contains(id)).count());
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("tags/" + id)));
        o.add("_links", links);
        return o;
    }

    /** The ad's delivery methods as AdDeliveryMethod joins, each with its DeliveryMethod when withMethod. */
    JsonArray adDeliveries(Ad ad, Req req, boolean withMethod) {
        JsonArray deliveries = new JsonArray();
        for (AdDelivery d : ad.deliveries) {
            JsonObject join = new JsonObject();
            join.addProperty("id", d.id());
            if (withMethod) {
                for (JsonObject m : deliveryMethods) if (d.code().equals(text(m, "code"))) join.add("delivery_method", m.deepCopy());
            }
            JsonObject joinLinks = new JsonObject();
            joinLinks.add("delivery_method", Pages.href(req.url("delivery-methods/" + d.code())));
            joinLinks.add("ad", Pages.href(req.url("ads/" + ad.id)));
            join.add("_links", joinLinks);
            deliveries.add(join);
        }
        return deliveries;
    }

    /** "followed.store,ad" with prefix "followed" -> {"store"}. */
    static Set<String> nested(Set<String> expand, String prefix) {
        Set<String> out = new HashSet<>();
        for (String e : expand) if (e.startsWith(prefix + ".")) out.add(e.substring(prefix.length() + 1));
        return out;
    }

    /**
     * The Ad shape: the stored keys, image, distance from the query's lat/lng, user and category
     * always embedded (the explore list reads them), delivery_methods (each with its
     * delivery_method when expand lists "delivery_methods.delivery_method"), tags, related (up to
     * 4 other published ads of the same category) only when expand lists it, videos /
     * video_pending_uploads (VideosApi), and _links.self / _links.user. favorite (FavoriteLink) is there only
     * when the caller favourited the ad; active_deal (the caller's latest deal on it) only from ads/{id}
     * (AdDetailApi): the presence of both carries meaning.
     */
    JsonObject adJson(Ad ad, Req req, Set<String> expand) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ad.id);
        for (Map.Entry<String, JsonElement> e : ad.fields.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        o.add("image", imageUrls(req.url("media/" + ad.imagePath)));
        o.addProperty("distance", distanceKm(ad, req));
        o.addProperty("distance_unit", "km");
        JsonElement category = JsonNull.INSTANCE;
        for (JsonObject c : categories) if (c.get("id").getAsLong() == ad.categoryId) category = c.deepCopy();
        o.add("category", category);
        o.add("user", userJson(users.get(ad.ownerId), req, Set.of()));
        o.add("delivery_methods", adDeliveries(ad, req, expand.contains("delivery_methods.delivery_method")));
        JsonArray tagList = new JsonArray();
        for (JsonObject t : tags) if (ad.tagIds.contains(t.get("id").getAsLong())) tagList.add(tagJson(t, req));
        o.add("tags", tagList);
        JsonArray related = new JsonArray();
        if (expand.contains("related")) {
            for (Ad other : ads.values()) {
                if (related.size() < 4 && other != ad && other.categoryId == ad.categoryId && other.published()) {
                    related.add(adJson(other, req, Set.of()));
                }
            }
        }
        o.add("related", related);
        JsonArray videoList = new JsonArray();
        for (JsonObject v : videos) if (ad.videoIds.contains(v.get("id").getAsLong())) videoList.add(VideosApi.videoJson(v));
        o.add("videos", videoList);
        JsonArray pending = new JsonArray();
        for (JsonObject p : ad.pendingUploads) pending.add(p.deepCopy());
        o.add("video_pending_uploads", pending);
        Favorite favorite = req.caller == null ? null : favorite(req.caller.id, ad.id);
        if (favorite != null) o.add("favorite", favoriteLink(favorite, req));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("ads/" + ad.id)));
        links.add("user", Pages.href(req.url("users/" + ad.ownerId)));
        o.add("_links", links);
        return o;
    }

    /** Great-circle km from the query's lat/lng to the ad, 2 decimals; null when either is unknown. */
    static Double distanceKm(Ad ad, Req req) {
        Double lat = req.queryNumber("lat"), lng = req.queryNumber("lng");
        Double adLat = ad.number("lat"), adLng = ad.number("lng");
        if (lat == null || lng == null || adLat == null || adLng == null) return null;
        double dLat = Math.toRadians(adLat - lat), dLng = Math.toRadians(adLng - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(adLat)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371.0 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    /** A plain 64x64 PNG in one colour: the default avatar (grey) and each ad's picture. */
    static byte[] squarePng(Color colour) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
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

    /** ImageUrls shape; the stand-in keeps one size, so all three point at the same file. */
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
