// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Spec §3G: deals and their actions. Every write is POST users/{me}/deals/actions with a type
 * (XTAction.ActionType 1-9); the rules follow the app's XTDeal.DealStatus / XTAction.ActionType and
 * what its action view holders let each side do:
 * <ul>
 *   <li>1 purchase, 2 rent, 3 barter offer: by the buyer, on a published ad of someone else
 *       (rent only on a rent ad with an end after its start, barter only on a barter ad with one
 *       of the buyer's own published ads). Without rif_deal it opens a deal (status 0), with it a
 *       re-offer, allowed once the seller refused (2) or the last offer expired; the deal goes
 *       back to 0. An offer runs {@link #OFFER_DAYS} days (date_expiry). A delivery method must be
 *       one of the ad's, and one that needs an address needs one of the buyer's addresses.</li>
 *   <li>4 accept, 5 refuse: by the seller, on status 0 while the offer runs (code 4006 once it
 *       expired); accepting moves to 7 (waiting for shipping) when the offer's delivery method
 *       needs an address, else to 1; refusing to 2.</li>
 *   <li>8 shipping confirmed, 9 cancelled: by the seller, on status 7; to 8 or 9.</li>
 *   <li>6 buyer feedback, 7 seller feedback (the type must match the sender's side; value 1 or
 *       -1): on 1, 8, 9 or after the other side's feedback (4 for the buyer, 3 for the seller);
 *       the first moves to 3 / 4, the second closes the deal (5). The receiver's
 *       feedback_positive / feedback_negative count it.</li>
 * </ul>
 * Each action goes to the other side unread: a deal's actions_to_read counts the caller's unread
 * ones, and PUT .../actions/read reads them.
 */
final class DealsApi {
    static final int OFFER_DAYS = 7;
    static final int OFFER_EXPIRED = 4006;

    private final Db db;

    DealsApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("POST", "users/{user}/deals/actions", this::act);
        r.on("GET", "users/{user}/deals", req -> deals(req, false));
        r.on("GET", "users/{user}/deals/open", req -> deals(req, true));
        r.on("GET", "users/{user}/deals/{id}", req -> dealJson(partyDeal(req), req, req.expand()));
        r.on("GET", "users/{user}/deals/{id}/actions", this::actions);
        r.on("PUT", "users/{user}/deals/{id}/actions/read", this::read);
        r.on("GET", "ads/{id}/deals", this::adDeals);
        r.on("GET", "ads/{id}/deals/open", this::adOpenDeals);
    }

    // ---- writes ----

    private Object act(Req req) {
        Db.User me = req.self("user");
        String sender = req.param("rif_sender_user");
        if (sender != null && AdDetailApi.number(sender) != me.id) throw forbidden("rif_sender_user must be the caller");
        int type = (int) AdDetailApi.number(req.required("type"));
        String dealId = req.param("rif_deal");
        JsonObject deal = dealId == null || dealId.isEmpty() ? null : db.deals.stream()
                .filter(d -> d.get("id").getAsLong() == AdDetailApi.number(dealId)).findFirst()
                .orElseThrow(() -> ApiError.notFound("Deal " + dealId));
        if (deal != null && !isParty(deal, me.id)) throw ApiError.notFound("Deal " + dealId);
        if (type < 1 || type > 9) throw ApiError.field(ApiError.GENERIC, "type", "type must be 1-9");
        if (type > 3 && deal == null) throw ApiError.field(ApiError.GENERIC, "rif_deal", "rif_deal is required");

        JsonObject action = new JsonObject();
        switch (type) {
            case 1, 2, 3 -> deal = offer(req, me, type, deal, action);
            case 4, 5 -> {
                requireSide(deal, me, "rif_seller");
                requireStatus(deal, 0);
                JsonObject offer = lastOffer(deal);
                if (expired(offer)) throw ApiError.of(400, OFFER_EXPIRED, "The offer has expired");
                JsonObject method = deliveryMethod(Db.text(offer, "rif_delivery_method"));
                boolean shipping = method != null && method.get("is_address_required").getAsInt() == 1;
                setStatus(deal, type == 5 ? 2 : shipping ? 7 : 1);
            }
            case 8, 9 -> {
                requireSide(deal, me, "rif_seller");
                requireStatus(deal, 7);
                setStatus(deal, type == 8 ? 8 : 9);
            }
            default -> feedback(req, me, type, deal, action);
        }
        long receiver = deal.get("rif_buyer").getAsLong() == me.id ? deal.get("rif_seller").getAsLong() : deal.get("rif_buyer").getAsLong();
        String receiverParam = req.param("rif_receiver_user");
        if (receiverParam != null && AdDetailApi.number(receiverParam) != receiver) throw ApiError.field(ApiError.GENERIC, "rif_receiver_user", "rif_receiver_user must be the other side of the deal");
        action.addProperty("id", db.newId());
        action.addProperty("rif_deal", deal.get("id").getAsLong());
        action.addProperty("type", type);
        action.addProperty("rif_sender", me.id);
        action.addProperty("rif_receiver", receiver);
        action.addProperty("is_read", 0);
        action.addProperty("date_insert", Db.now());
        db.actions.add(action);
        return Reply.json(201, actionJson(action, req, req.expand()));
    }

    /** Checks an offer of the caller and opens its deal, or re-opens the one named. */
    private JsonObject offer(Req req, Db.User me, int type, JsonObject deal, JsonObject action) {
        Db.Ad ad;
        if (deal != null) {
            requireSide(deal, me, "rif_buyer");
            int status = deal.get("status").getAsInt();
            if (status != 2 && !(status == 0 && expired(lastOffer(deal)))) throw conflict("An offer is already open on this deal");
            ad = db.ads.get(deal.get("rif_ad").getAsLong());
        } else {
            ad = db.ads.get(AdDetailApi.number(req.required("rif_ad")));
            if (ad == null) throw ApiError.notFound("Ad " + req.param("rif_ad"));
            if (ad.ownerId == me.id) throw forbidden("No offers on one's own ad");
        }
        if (!ad.published()) throw ApiError.notFound("Ad " + ad.id);
        if (type != 3) {
            String price = req.required("price");
            try {
                if (Double.parseDouble(price) <= 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw ApiError.field(ApiError.GENERIC, "price", "price must be a positive number");
            }
            action.addProperty("price", Double.parseDouble(price));
        }
        if (type == 1) {
            String code = req.param("rif_delivery_method");
            if (code != null) {
                if (ad.deliveries.stream().noneMatch(d -> d.code().equals(code))) throw ApiError.field(ApiError.GENERIC, "rif_delivery_method", "Not a delivery method of this ad");
                action.addProperty("rif_delivery_method", code);
                if (deliveryMethod(code).get("is_address_required").getAsInt() == 1) {
                    JsonObject address = db.address(AdDetailApi.number(String.valueOf(req.param("rif_delivery_address"))));
                    if (address == null || address.get("rif_user").getAsLong() != me.id) throw ApiError.field(ApiError.GENERIC, "rif_delivery_address", "This delivery method needs one of your addresses");
                    action.addProperty("rif_delivery_address", address.get("id").getAsLong());
                }
            }
        }
        String payment = req.param("rif_payment_method");
        if (payment != null && !payment.isEmpty()) {
            if (db.users.get(ad.ownerId).payments.stream().noneMatch(p -> p.code().equals(payment))) throw ApiError.field(ApiError.GENERIC, "rif_payment_method", "The seller does not accept this payment method");
            action.addProperty("rif_payment_method", payment);
        }
        if (type == 2) {
            if (ad.flag("rent") != 1) throw ApiError.field(ApiError.GENERIC, "type", "This ad is not for rent");
            String start = req.required("start_date"), end = req.required("end_date");
            if (end.compareTo(start) <= 0) throw ApiError.field(ApiError.GENERIC, "end_date", "end_date must follow start_date");
            action.addProperty("start_date", start);
            action.addProperty("end_date", end);
        }
        if (type == 3) {
            if (ad.flag("barter") != 1) throw ApiError.field(ApiError.GENERIC, "type", "This ad takes no barter");
            Db.Ad other = db.ads.get(AdDetailApi.number(req.required("rif_other_ad")));
            if (other == null || other.ownerId != me.id || !other.published()) throw ApiError.field(ApiError.GENERIC, "rif_other_ad", "rif_other_ad must be one of your published ads");
            action.addProperty("rif_other_ad", other.id);
        }
        action.addProperty("date_expiry", Db.DATE_TIME.format(Instant.now().plus(OFFER_DAYS, ChronoUnit.DAYS)));
        if (deal == null) {
            deal = new JsonObject();
            deal.addProperty("id", db.newId());
            deal.addProperty("rif_ad", ad.id);
            deal.addProperty("rif_buyer", me.id);
            deal.addProperty("rif_seller", ad.ownerId);
            deal.addProperty("date_insert", Db.now());
            deal.add("date_close", JsonNull.INSTANCE);
            db.deals.add(deal);
        }
        setStatus(deal, 0);
        return deal;
    }

    private void feedback(Req req, Db.User me, int type, JsonObject deal, JsonObject action) {
        boolean seller = deal.get("rif_seller").getAsLong() == me.id;
        if (seller != (type == 7)) throw forbidden("Feedback type " + type + " is for the other side");
        int status = deal.get("status").getAsInt();
        int otherGave = seller ? 3 : 4;
        if (status != 1 && status != 8 && status != 9 && status != otherGave) throw conflict("No feedback on a deal in status " + status);
        String value = req.required("feedback_value");
        if (!value.equals("1") && !value.equals("-1")) throw ApiError.field(ApiError.GENERIC, "feedback_value", "feedback_value must be 1 or -1");
        String message = req.param("feedback_message");
        action.addProperty("feedback_value", Integer.parseInt(value));
        action.addProperty("feedback_message", message == null ? "" : message.trim());
        JsonObject receiver = db.users.get(deal.get(seller ? "rif_buyer" : "rif_seller").getAsLong()).profile;
        String counter = value.equals("1") ? "feedback_positive" : "feedback_negative";
        receiver.addProperty(counter, (receiver.get(counter).isJsonNull() ? 0 : receiver.get(counter).getAsInt()) + 1);
        if (status == otherGave) {
            setStatus(deal, 5);
            deal.addProperty("date_close", Db.now());
        } else {
            setStatus(deal, seller ? 4 : 3);
        }
    }

    // ---- reads ----

    /** The caller's deals, last changed first; open = not refused, closed or blocked. */
    private Object deals(Req req, boolean open) {
        Db.User me = req.self("user");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : sortedDeals()) {
            if (isParty(d, me.id) && (!open || isOpen(d))) out.add(dealJson(d, req, req.expand()));
        }
        return Pages.list(req, Pages.filter(req, out));
    }

    /** The caller's deals on this ad, last changed first (the app reads the first one). */
    private Object adDeals(Req req) {
        Db.Ad ad = visibleAd(req);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : sortedDeals()) {
            if (d.get("rif_ad").getAsLong() == ad.id && isParty(d, req.caller.id)) out.add(dealJson(d, req, req.expand()));
        }
        return Pages.list(req, out);
    }

    /** The ad's active_deal for the caller: their latest deal on it (the app reads its status and last action), or null. */
    JsonObject activeDeal(Db.Ad ad, Req req) {
        for (JsonObject d : sortedDeals()) {
            if (d.get("rif_ad").getAsLong() == ad.id && isParty(d, req.caller.id)) return dealJson(d, req, Set.of("last_action.other_ad"));
        }
        return null;
    }

    /** Every open deal on the ad, whoever the buyer (the app reads _meta.totalCount). */
    private Object adOpenDeals(Req req) {
        Db.Ad ad = visibleAd(req);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : sortedDeals()) {
            if (d.get("rif_ad").getAsLong() == ad.id && isOpen(d)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", d.get("id").getAsLong());
                o.addProperty("status", d.get("status").getAsInt());
                out.add(o);
            }
        }
        return Pages.list(req, out);
    }

    /** Oldest first, so the last one is the deal's latest action. */
    private Object actions(Req req) {
        JsonObject deal = partyDeal(req);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : db.actions) if (a.get("rif_deal").equals(deal.get("id"))) out.add(actionJson(a, req, req.expand()));
        return Pages.list(req, out);
    }

    private Object read(Req req) {
        JsonObject deal = partyDeal(req);
        for (JsonObject a : db.actions) {
            if (a.get("rif_deal").equals(deal.get("id")) && a.get("rif_receiver").getAsLong() == req.caller.id) a.addProperty("is_read", 1);
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    // ---- rendering ----

    /** The Deal shape, buyer, seller and last_action always embedded; ad when expand asks. */
    JsonObject dealJson(JsonObject d, Req req, Set<String> expand) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.get("id").getAsLong());
        o.addProperty("status", d.get("status").getAsInt());
        int unread = 0;
        for (JsonObject a : db.actions) {
            if (a.get("rif_deal").equals(d.get("id")) && a.get("rif_receiver").getAsLong() == req.caller.id && a.get("is_read").getAsInt() == 0) unread++;
        }
        o.addProperty("actions_to_read", unread);
        for (String k : new String[]{"date_insert", "date_update", "date_close"}) o.add(k, d.get(k));
        o.add("buyer_user", db.userJson(db.users.get(d.get("rif_buyer").getAsLong()), req, Set.of()));
        o.add("seller_user", db.userJson(db.users.get(d.get("rif_seller").getAsLong()), req, Set.of()));
        Db.Ad ad = db.ads.get(d.get("rif_ad").getAsLong());
        if (expand.contains("ad") || expand.stream().anyMatch(e -> e.startsWith("ad.")) || expand.contains("rif_ad")) {
            o.add("ad", db.adJson(ad, req, Db.nested(expand, "ad")));
        }
        // always there: the ad's page reads the deal's last action whatever it asked for
        List<JsonObject> all = actionsOf(d);
        o.add("last_action", actionJson(all.get(all.size() - 1), req, Db.nested(expand, "last_action")));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/me/deals/" + d.get("id").getAsLong())));
        links.add("ad", Pages.href(req.url("ads/" + ad.id)));
        o.add("_links", links);
        return o;
    }

    /** The Action shape; other_ad, delivery_method, delivery_address, payment_method and sender always, deal when expand asks. */
    JsonObject actionJson(JsonObject a, Req req, Set<String> expand) {
        JsonObject o = new JsonObject();
        int type = a.get("type").getAsInt();
        o.addProperty("id", a.get("id").getAsLong());
        o.addProperty("type", type);
        o.addProperty("description", DESCRIPTIONS[type]);
        o.addProperty("feedback_message", a.has("feedback_message") ? Db.text(a, "feedback_message") : "");
        o.add("feedback_value", a.has("feedback_value") ? a.get("feedback_value") : JsonNull.INSTANCE);
        o.add("price", a.has("price") ? a.get("price") : JsonNull.INSTANCE);
        o.addProperty("is_read", a.get("is_read").getAsInt());
        o.add("date_insert", a.get("date_insert"));
        o.add("date_update", a.get("date_insert"));
        for (String k : new String[]{"start_date", "end_date", "date_expiry"}) o.add(k, a.has(k) ? a.get(k) : JsonNull.INSTANCE);
        if (a.has("date_expiry")) o.addProperty("is_expired", expired(a));
        JsonObject method = deliveryMethod(Db.text(a, "rif_delivery_method"));
        o.add("delivery_method", method == null ? JsonNull.INSTANCE : method.deepCopy());
        JsonObject address = a.has("rif_delivery_address") ? db.address(a.get("rif_delivery_address").getAsLong()) : null;
        o.add("delivery_address", address == null ? JsonNull.INSTANCE : address.deepCopy());
        JsonObject payment = a.has("rif_payment_method") ? db.paymentMethod(Db.text(a, "rif_payment_method")) : null;
        o.add("payment_method", payment == null ? JsonNull.INSTANCE : payment.deepCopy());
        o.add("other_ad", a.has("rif_other_ad") ? db.adJson(db.ads.get(a.get("rif_other_ad").getAsLong()), req, Set.of()) : JsonNull.INSTANCE);
        o.add("sender", db.userJson(db.users.get(a.get("rif_sender").getAsLong()), req, Db.nested(expand, "sender")));
        if (expand.contains("deal")) {
            JsonObject deal = db.deals.stream().filter(d -> d.get("id").equals(a.get("rif_deal"))).findFirst().orElseThrow();
            o.add("deal", dealJson(deal, req, Set.of()));
        }
        return o;
    }

    static final String[] DESCRIPTIONS = {"", "Purchase offer", "Rent offer", "Barter offer", "Offer accepted",
            "Offer refused", "Buyer feedback", "Seller feedback", "Shipping confirmed", "Shipping cancelled"};

    // ---- rules and lookups ----

    private List<JsonObject> sortedDeals() {
        List<JsonObject> out = new ArrayList<>(db.deals);
        out.sort(Comparator.comparing((JsonObject d) -> Db.text(d, "date_update")).thenComparing(d -> d.get("id").getAsLong()).reversed());
        return out;
    }

    private List<JsonObject> actionsOf(JsonObject deal) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : db.actions) if (a.get("rif_deal").equals(deal.get("id"))) out.add(a);
        return out;
    }

    /** The deal's latest offer (type 1-3). */
    private JsonObject lastOffer(JsonObject deal) {
        JsonObject offer = null;
        for (JsonObject a : actionsOf(deal)) if (a.get("type").getAsInt() <= 3) offer = a;
        return offer;
    }

    private static boolean expired(JsonObject offer) {
        return offer.has("date_expiry") && Db.text(offer, "date_expiry").compareTo(Db.now()) <= 0;
    }

    private static boolean isOpen(JsonObject d) {
        int s = d.get("status").getAsInt();
        return s != 2 && s != 5 && s != 6;
    }

    private static boolean isParty(JsonObject d, long userId) {
        return d.get("rif_buyer").getAsLong() == userId || d.get("rif_seller").getAsLong() == userId;
    }

    private static void setStatus(JsonObject deal, int status) {
        deal.addProperty("status", status);
        deal.addProperty("date_update", Db.now());
    }

    private static void requireSide(JsonObject deal, Db.User me, String side) {
        if (deal.get(side).getAsLong() != me.id) throw forbidden("Only the " + side.substring(4) + " may do this");
    }

    private static void requireStatus(JsonObject deal, int status) {
        if (deal.get("status").getAsInt() != status) throw conflict("The deal is in status " + deal.get("status").getAsInt());
    }

    private JsonObject deliveryMethod(String code) {
        if (code == null) return null;
        for (JsonObject m : db.deliveryMethods) if (code.equals(Db.text(m, "code"))) return m;
        return null;
    }

    /** The deal named by {id} when the caller is one of its sides; 404 otherwise. */
    private JsonObject partyDeal(Req req) {
        Db.User me = req.self("user");
        long id = AdDetailApi.number(req.vars.get("id"));
        for (JsonObject d : db.deals) if (d.get("id").getAsLong() == id && isParty(d, me.id)) return d;
        throw ApiError.notFound("Deal " + req.vars.get("id"));
    }

    private Db.Ad visibleAd(Req req) {
        Db.Ad ad = db.ads.get(AdDetailApi.number(req.vars.get("id")));
        if (ad == null || !ad.published() && ad.ownerId != req.caller.id) throw ApiError.notFound("Ad " + req.vars.get("id"));
        return ad;
    }

    private static ApiError forbidden(String message) {
        return ApiError.of(403, ApiError.GENERIC, message);
    }

    private static ApiError conflict(String message) {
        return ApiError.of(409, ApiError.GENERIC, message);
    }
}
