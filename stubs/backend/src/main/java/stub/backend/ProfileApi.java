// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The profile tab's lists and store figures: follower / followed counts, the profile target's
 * badges, store statistics and ads trend, store update, payment methods (catalogue, add, remove),
 * closing an ad and its tags (for the edit form), favourites, banned users (list, unban), closed
 * deals and received feedbacks.
 * Read from the seed's "follows", "favorites", "bans", "closed_deals" and "payment_methods".
 */
final class ProfileApi {
    /** Body fields PUT stores/{id} may change (EditProfileFragment's store map). */
    private static final String[] STORE_FIELDS = {"store_name", "telephone", "telephone2", "web", "e_mail",
            "facebook", "instagram", "opening_time", "position_description"};
    private static final String[] STORE_NUMBERS = {"lat", "lng", "discount_percentage"};
    private static final int MOST_VIEWED = 3;

    private final Db db;

    ProfileApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "users/{id}/followers", req -> follows(req, "followed", "follower"));
        r.on("GET", "users/{id}/followed", req -> follows(req, "follower", "followed"));
        r.on("GET", "gamification/targets/{id}", this::target);
        r.on("GET", "stores/{id}/statistics", this::statistics);
        r.on("GET", "stores/{id}/statistics/ads/trend", this::trend);
        r.on("PUT", "stores/{id}", this::updateStore);
        r.on("GET", "payment-methods", req -> Pages.list(req, copies(db.paymentMethods)));
        r.on("POST", "users/{id}/payment-methods", this::addPaymentMethod);
        r.on("DELETE", "users/{id}/payment-methods/{code}", this::deletePaymentMethod);
        r.on("PUT", "ads/{id}/close", this::closeAd);
        r.on("GET", "ads/{id}/tags", req -> Pages.list(req, tagsOf(ad(req))));
        r.on("GET", "users/{id}/ads/favorites", this::favorites);
        r.on("GET", "users/{id}/banned", this::banned);
        r.on("DELETE", "users/{id}/banned/{user}", this::unban);
        r.on("GET", "users/{id}/deals/closed", this::closedDeals);
        r.on("GET", "users/{id}/deals/actions/feedbacks", this::feedbacks);
    }

    // ---- follows and badges ----

    /** The FollowLinks whose "key" side is the user: their followers, or those they follow. */
    private Object follows(Req req, String key, String other) {
        Db.User u = req.user("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : db.follows) {
            if (f.get(key).getAsLong() != u.id || !db.users.containsKey(f.get(other).getAsLong())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", f.get("id").getAsLong());
            o.addProperty("date_insert", Db.text(f, "date_insert"));
            o.addProperty("date_update", Db.text(f, "date_insert"));
            JsonObject links = new JsonObject();
            for (String side : new String[]{"follower", "followed"}) {
                Db.User s = db.users.get(f.get(side).getAsLong());
                o.add(side, db.userJson(s, req, Set.of("store")));
                links.add(side, Pages.href(req.url("users/" + s.id)));
            }
            o.add("_links", links);
            out.add(o);
        }
        return Pages.list(req, Pages.filter(req, out));
    }

    /**
     * The profile target (100) of rif_user, else of the caller: one goal per code the app draws
     * a badge for, each achieved from the user's own data.
     */
    private Object target(Req req) {
        if (!"100".equals(req.vars.get("id"))) throw ApiError.notFound("Target " + req.vars.get("id"));
        Db.User u = req.caller;
        String rifUser = req.query.get("rif_user");
        if (rifUser != null) {
            try {
                u = db.users.get(Long.parseLong(rifUser));
            } catch (NumberFormatException e) {
                u = null;
            }
            if (u == null) throw ApiError.notFound("User " + rifUser);
        }
        long followed = 0, followers = 0, received = 0, given = 0, ads = 0;
        for (JsonObject f : db.follows) {
            if (f.get("follower").getAsLong() == u.id) followed++;
            if (f.get("followed").getAsLong() == u.id) followers++;
        }
        for (JsonObject d : db.closedDeals) {
            for (JsonElement e : d.getAsJsonArray("feedbacks")) {
                if (e.getAsJsonObject().get("receiver").getAsLong() == u.id) received++;
                if (e.getAsJsonObject().get("sender").getAsLong() == u.id) given++;
            }
        }
        for (Db.Ad ad : db.ads.values()) if (ad.ownerId == u.id) ads++;
        JsonArray goals = new JsonArray();
        goals.add(goal(100, "E-mail", "Add your e-mail address", u.email() != null));
        goals.add(goal(101, "Follow", "Follow another user", followed > 0));
        goals.add(goal(102, "10 followers", "Be followed by ten users", followers >= 10));
        goals.add(goal(103, "Feedback received", "Receive a feedback", received > 0));
        goals.add(goal(104, "Feedback given", "Leave a feedback", given > 0));
        goals.add(goal(200, "First ad", "Publish your first ad", ads > 0));
        boolean all = true;
        for (JsonElement g : goals) all &= g.getAsJsonObject().get("achieved").getAsBoolean();
        JsonObject o = new JsonObject();
        o.addProperty("code", 100);
        o.addProperty("name", "Complete profile");
        o.addProperty("description", "Reach every goal of your profile");
        o.addProperty("achieved", all);
        o.add("goals", goals);
        return o;
    }

    private static JsonObject goal(int code, String name, String description, boolean achieved) {
        JsonObject g = new JsonObject();
        g.addProperty("code", code);
        g.addProperty("name", name);
        g.addProperty("description", description);
        g.addProperty("achieved", achieved);
        return g;
    }

    // ---- store ----

    /** The store's owner; 404 for an unknown store, 403 for another user's store when own is set. */
    private Db.User storeOwner(Req req, boolean own) {
        for (Db.User u : db.users.values()) {
            if (u.store != null && req.vars.get("id").equals(u.store.get("id").getAsString())) {
                if (own && u != req.caller) throw ApiError.of(403, ApiError.GENERIC, "Not your store");
                return u;
            }
        }
        throw ApiError.notFound("Store " + req.vars.get("id"));
    }

    /**
     * Counted from the owner's ads (total and per type; active = still published; the most
     * visited first), the feedbacks the owner received in closed deals, and the store's
     * ingoing_calls.
     */
    private Object statistics(Req req) {
        Db.User owner = storeOwner(req, false);
        int total = 0, active = 0, products = 0, services = 0;
        List<Db.Ad> own = new ArrayList<>();
        for (Db.Ad ad : db.ads.values()) {
            if (ad.ownerId != owner.id) continue;
            total++;
            if (ad.published()) active++;
            if (ad.type() == 1) products++; else services++;
            own.add(ad);
        }
        own.sort(Comparator.comparingInt((Db.Ad a) -> -a.flag("visits")).thenComparingLong(a -> a.id));
        JsonArray mostViewed = new JsonArray();
        for (Db.Ad ad : own.subList(0, Math.min(MOST_VIEWED, own.size()))) mostViewed.add(db.adJson(ad, req, Set.of()));
        int positive = 0, negative = 0;
        for (JsonObject f : receivedFeedbacks(owner.id)) {
            if (f.get("feedback_value").getAsInt() > 0) positive++; else negative++;
        }
        JsonObject ads = new JsonObject();
        ads.addProperty("total", total);
        ads.addProperty("active", active);
        ads.add("most_viewed", mostViewed);
        ads.add("products", count(products));
        ads.add("services", count(services));
        JsonObject feedbacks = new JsonObject();
        feedbacks.addProperty("total", positive + negative);
        feedbacks.addProperty("negative", negative);
        feedbacks.addProperty("positive", positive);
        JsonObject o = new JsonObject();
        o.add("ads", ads);
        o.add("feedbacks", feedbacks);
        JsonElement calls = owner.store.get("ingoing_calls");
        o.addProperty("ingoing_calls", calls == null || calls.isJsonNull() ? 0 : calls.getAsInt());
        return o;
    }

    private static JsonObject count(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("total", n);
        return o;
    }

    /** One point per day on which the store published ads: the day (epoch seconds, UTC) and how many. */
    private Object trend(Req req) {
        Db.User owner = storeOwner(req, false);
        Map<LocalDate, Integer> days = new TreeMap<>();
        for (Db.Ad ad : db.ads.values()) {
            String inserted = Db.text(ad.fields, "date_insert");
            if (ad.ownerId == owner.id && inserted != null) days.merge(LocalDate.parse(inserted.substring(0, 10)), 1, Integer::sum);
        }
        JsonArray data = new JsonArray();
        days.forEach((day, n) -> {
            JsonObject p = new JsonObject();
            p.addProperty("date", day.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
            p.addProperty("value", n);
            data.add(p);
        });
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    /** The caller's store; "" clears a field. */
    private Object updateStore(Req req) {
        Db.User owner = storeOwner(req, true);
        JsonObject changed = new JsonObject();
        for (String k : STORE_FIELDS) {
            String v = req.param(k);
            if (v != null) changed.addProperty(k, v.isEmpty() ? null : v);
        }
        for (String k : STORE_NUMBERS) {
            String v = req.param(k);
            if (v == null) continue;
            try {
                if (v.isEmpty()) changed.add(k, JsonNull.INSTANCE);
                else if (k.equals("discount_percentage")) changed.addProperty(k, Integer.parseInt(v));
                else changed.addProperty(k, Double.parseDouble(v));
            } catch (NumberFormatException e) {
                throw ApiError.field(ApiError.GENERIC, k, k + " must be a number");
            }
        }
        if (changed.has("store_name") && changed.get("store_name").isJsonNull()) {
            throw ApiError.field(ApiError.GENERIC, "store_name", "store_name is required");
        }
        for (String k : changed.keySet()) owner.store.add(k, changed.get(k));
        owner.store.addProperty("date_update", Db.now());
        return owner.store.deepCopy();
    }

    // ---- payment methods ----

    /** Adds a method of the catalogue to the caller's accepted ones; answers a UserPaymentMethod. */
    private Object addPaymentMethod(Req req) {
        Db.User u = req.self("id");
        String code = req.required("rif_payment_method");
        JsonObject method = null;
        for (JsonObject m : db.paymentMethods) if (code.equals(Db.text(m, "code"))) method = m;
        if (method == null) throw ApiError.field(ApiError.GENERIC, "rif_payment_method", "Unknown payment method " + code);
        for (JsonElement e : u.paymentMethods) {
            if (code.equals(Db.text(e.getAsJsonObject(), "code"))) throw ApiError.field(ApiError.GENERIC, "rif_payment_method", "Already accepted");
        }
        u.paymentMethods.add(method.deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("id", db.newId());
        o.addProperty("date_insert", Db.now());
        o.add("payment_method", method.deepCopy());
        return Reply.json(201, o);
    }

    private Object deletePaymentMethod(Req req) {
        Db.User u = req.self("id");
        String code = req.vars.get("code");
        for (int i = 0; i < u.paymentMethods.size(); i++) {
            if (code.equals(Db.text(u.paymentMethods.get(i).getAsJsonObject(), "code"))) {
                u.paymentMethods.remove(i);
                return result();
            }
        }
        throw ApiError.notFound("Payment method " + code);
    }

    // ---- ads ----

    private Db.Ad ad(Req req) {
        Db.Ad ad = null;
        try {
            ad = db.ads.get(Long.parseLong(req.vars.get("id")));
        } catch (NumberFormatException ignored) {
            // not an ad id
        }
        if (ad == null) throw ApiError.notFound("Ad " + req.vars.get("id"));
        return ad;
    }

    /** The ad's tags as the seed gives them under "tags" (none when absent). */
    private static List<JsonObject> tagsOf(Db.Ad ad) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement tags = ad.fields.get("tags");
        if (tags != null && tags.isJsonArray()) for (JsonElement t : tags.getAsJsonArray()) out.add(t.getAsJsonObject().deepCopy());
        return out;
    }

    /** The owner closes an ad: status 2 (closed), no longer active. */
    private Object closeAd(Req req) {
        Db.Ad ad = ad(req);
        if (ad.ownerId != req.caller.id) throw ApiError.of(403, ApiError.GENERIC, "Not your ad");
        ad.fields.addProperty("status", 2);
        ad.fields.addProperty("active", 0);
        ad.fields.addProperty("date_update", Db.now());
        return result();
    }

    private static JsonObject result() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /** FavoriteLinks, newest first, each with its ad (filters on ad.type apply). */
    private Object favorites(Req req) {
        Db.User u = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : db.favorites) {
            Db.Ad ad = db.ads.get(f.get("rif_ad").getAsLong());
            if (f.get("rif_user").getAsLong() != u.id || ad == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", f.get("id").getAsLong());
            o.addProperty("date_insert", Db.text(f, "date_insert"));
            JsonObject links = new JsonObject();
            links.add("user", Pages.href(req.url("users/" + u.id)));
            links.add("ad", Pages.href(req.url("ads/" + ad.id)));
            o.add("_links", links);
            JsonObject adJson = db.adJson(ad, req, req.expand());
            adJson.add("favorite", o.deepCopy());
            o.add("ad", adJson);
            out.add(o);
        }
        out.sort(Comparator.comparing((JsonObject o) -> Db.text(o, "date_insert")).reversed());
        return Pages.list(req, Pages.filter(req, out));
    }

    // ---- bans ----

    private Object banned(Req req) {
        Db.User u = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : db.bans) {
            Db.User banned = db.users.get(b.get("rif_banned_user").getAsLong());
            if (b.get("rif_user").getAsLong() != u.id || banned == null) continue;
            JsonObject user = new JsonObject();
            user.addProperty("id", banned.id);
            user.addProperty("username", banned.username());
            user.add("avatar", db.userJson(banned, req, Set.of()).get("avatar"));
            JsonObject o = new JsonObject();
            o.addProperty("id", b.get("id").getAsLong());
            o.addProperty("date_insert", Db.text(b, "date_insert"));
            o.add("bannedUser", user);
            out.add(o);
        }
        return Pages.list(req, out);
    }

    private Object unban(Req req) {
        Db.User u = req.self("id");
        String other = req.vars.get("user");
        boolean removed = db.bans.removeIf(b -> b.get("rif_user").getAsLong() == u.id
                && other.equals(b.get("rif_banned_user").getAsString()));
        if (!removed) throw ApiError.notFound("Ban of " + other);
        return result();
    }

    // ---- closed deals and feedbacks ----

    /** The caller's closed deals (buyer or seller), most recently closed first. */
    private Object closedDeals(Req req) {
        Db.User u = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : db.closedDeals) {
            if (d.get("buyer").getAsLong() == u.id || d.get("seller").getAsLong() == u.id) out.add(dealJson(d, req));
        }
        out.sort(Comparator.comparing((JsonObject d) -> Db.text(d, "date_close")).reversed());
        return Pages.listForwardViaPrev(req, out);
    }

    /** The feedback actions of closed deals that the user received, newest first; filters apply. */
    private Object feedbacks(Req req) {
        Db.User u = req.user("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : db.closedDeals) {
            for (JsonElement e : d.getAsJsonArray("feedbacks")) {
                JsonObject f = e.getAsJsonObject();
                if (f.get("receiver").getAsLong() != u.id) continue;
                JsonObject o = actionJson(f, req);
                o.add("deal", dealJson(d, req));
                out.add(o);
            }
        }
        out.sort(Comparator.comparing((JsonObject o) -> Db.text(o, "date_insert")).reversed());
        return Pages.list(req, Pages.filter(req, out));
    }

    private List<JsonObject> receivedFeedbacks(long userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : db.closedDeals) {
            for (JsonElement e : d.getAsJsonArray("feedbacks")) {
                if (e.getAsJsonObject().get("receiver").getAsLong() == userId) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The Deal shape with buyer_user, seller_user, ad and the last feedback as last_action. */
    private JsonObject dealJson(JsonObject d, Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.get("id").getAsLong());
        o.addProperty("status", d.get("status").getAsInt());
        o.addProperty("actions_to_read", 0);
        for (String k : new String[]{"date_insert", "date_update", "date_close"}) o.addProperty(k, Db.text(d, k));
        o.add("buyer_user", db.userJson(db.users.get(d.get("buyer").getAsLong()), req, Set.of()));
        o.add("seller_user", db.userJson(db.users.get(d.get("seller").getAsLong()), req, Set.of()));
        Db.Ad ad = db.ads.get(d.get("rif_ad").getAsLong());
        o.add("ad", db.adJson(ad, req, Set.of()));
        JsonArray feedbacks = d.getAsJsonArray("feedbacks");
        o.add("last_action", feedbacks.isEmpty() ? JsonNull.INSTANCE : actionJson(feedbacks.get(feedbacks.size() - 1).getAsJsonObject(), req));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/me/deals/" + d.get("id").getAsLong())));
        links.add("ad", Pages.href(req.url("ads/" + ad.id)));
        o.add("_links", links);
        return o;
    }

    /** A feedback Action (type 6 from the buyer, 7 from the seller) with sender and receiver. */
    private JsonObject actionJson(JsonObject f, Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.get("id").getAsLong());
        o.addProperty("type", f.get("type").getAsInt());
        o.addProperty("description", Db.text(f, "description"));
        o.addProperty("feedback_message", Db.text(f, "feedback_message"));
        o.addProperty("feedback_value", f.get("feedback_value").getAsInt());
        o.addProperty("date_insert", Db.text(f, "date_insert"));
        o.addProperty("date_update", Db.text(f, "date_insert"));
        o.addProperty("is_read", 1);
        o.addProperty("is_expired", false);
        o.add("sender", db.userJson(db.users.get(f.get("sender").getAsLong()), req, Set.of()));
        o.add("receiver", db.userJson(db.users.get(f.get("receiver").getAsLong()), req, Set.of()));
        return o;
    }

    private static List<JsonObject> copies(List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) out.add(o.deepCopy());
        return out;
    }
}
