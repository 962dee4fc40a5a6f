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
 * The profile tab's store figures and lists: store statistics and ads trend, store update, adding
 * and removing an accepted payment method, closed deals and received feedbacks (the seed's
 * "closed_deals" and the deals that two feedbacks closed in DealsApi). Follows, favourites, bans, badges and closing an ad are SocialApi's,
 * GamificationApi's and AdDetailApi's.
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
        r.on("GET", "stores/{id}/statistics", this::statistics);
        r.on("GET", "stores/{id}/statistics/ads/trend", this::trend);
        r.on("PUT", "stores/{id}", this::updateStore);
        r.on("POST", "users/{id}/payment-methods", this::addPaymentMethod);
        r.on("DELETE", "users/{id}/payment-methods/{code}", this::deletePaymentMethod);
        r.on("GET", "users/{id}/deals/closed", this::closedDeals);
        r.on("GET", "users/{id}/deals/actions/feedbacks", this::feedbacks);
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
        for (Db.UserPayment p : u.payments) {
            if (code.equals(p.code())) throw ApiError.field(ApiError.GENERIC, "rif_payment_method", "Already accepted");
        }
        Db.UserPayment added = new Db.UserPayment(db.newId(), code, Db.now());
        u.payments.add(added);
        JsonObject o = new JsonObject();
        o.addProperty("id", added.id());
        o.addProperty("date_insert", added.dateInsert());
        o.add("payment_method", method.deepCopy());
        return Reply.json(201, o);
    }

    private Object deletePaymentMethod(Req req) {
        Db.User u = req.self("id");
        String code = req.vars.get("code");
        if (u.payments.removeIf(p -> code.equals(p.code()))) return result();
        throw ApiError.notFound("Payment method " + code);
    }

    private static JsonObject result() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    private Object closedDeals(Req req) {
        Db.User u = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : closed()) {
            if (d.get("buyer").getAsLong() == u.id || d.get("seller").getAsLong() == u.id) out.add(dealJson(d, req));
        }
        out.sort(Comparator.comparing((JsonObject d) -> Db.text(d, "date_close")).reversed());
        return Pages.listForwardViaPrev(req, out);
    }

    /** The feedback actions of closed deals that the user received, newest first; filters apply. */
    private Object feedbacks(Req req) {
        Db.User u = req.user("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : closed()) {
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
        for (JsonObject d : closed()) {
            for (JsonElement e : d.getAsJsonArray("feedbacks")) {
                if (e.getAsJsonObject().get("receiver").getAsLong() == userId) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * The seed's closed deals and those DealsApi closed (status 5), these in the seed's shape:
     * buyer, seller and their feedback actions (sender, receiver, DealsApi's description).
     */
    private List<JsonObject> closed() {
        List<JsonObject> out = new ArrayList<>(db.closedDeals);
        for (JsonObject d : db.deals) {
            if (d.get("status").getAsInt() != 5) continue;
            JsonObject c = d.deepCopy();
            c.add("buyer", c.remove("rif_buyer"));
            c.add("seller", c.remove("rif_seller"));
            JsonArray feedbacks = new JsonArray();
            for (JsonObject a : db.actions) {
                int type = a.get("type").getAsInt();
                if (!a.get("rif_deal").equals(d.get("id")) || type != 6 && type != 7) continue;
                JsonObject f = a.deepCopy();
                f.add("sender", f.remove("rif_sender"));
                f.add("receiver", f.remove("rif_receiver"));
                f.addProperty("description", DealsApi.DESCRIPTIONS[type]);
                feedbacks.add(f);
            }
            c.add("feedbacks", feedbacks);
            out.add(c);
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
}
