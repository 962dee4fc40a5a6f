// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Spec §3J, credits: GET playstore/products (the credit packs, IAPItem), POST playstore/orders (a
 * Play purchase credited once, only when Google Play says its token is paid: {@link PlayPurchases}),
 * GET users/{me}/transactions (newest first, forward via prev), GET users/{me}/balance (the sum of
 * the caller's transactions), GET promotions?country_code, GET promotions/{id}, PUT
 * promotions/redeem (a promotion's code adds its credits; each code is used once).
 */
final class CreditsApi {
    static final int PURCHASE_NOT_VERIFIED = 8006;
    static final int COUPON_INVALID = 8007;

    private final Db db;

    CreditsApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "playstore/products", req -> Pages.single(req, CommonApi.copies(db.playstoreProducts)));
        r.on("POST", "playstore/orders", this::playOrder);
        r.on("GET", "users/{id}/transactions", this::transactions);
        r.on("GET", "users/{id}/balance", this::balance);
        r.on("GET", "promotions", this::promotions);
        r.on("GET", "promotions/{id}", this::promotion);
        r.on("PUT", "promotions/redeem", this::redeem);
    }

    private Object playOrder(Req req) {
        String productId = req.required("google_product_id");
        String orderId = req.required("google_transaction_id");
        String token = req.required("google_purchase_token");
        JsonObject product = null;
        for (JsonObject p : db.playstoreProducts) if (productId.equals(Db.text(p, "product_id"))) product = p;
        PlayPurchases play = db.play;
        if (product == null || play == null || !play.paid(productId, orderId, token) || !db.usedPurchaseTokens.add(token)) {
            throw ApiError.of(400, PURCHASE_NOT_VERIFIED, "The purchase could not be verified.");
        }
        int credits = product.get("credits").getAsInt();
        JsonObject t = addTransaction(db, req.caller, Db.text(product, "description"), "AppStore", productId, credits, "+");
        JsonObject receipt = new JsonObject();
        receipt.addProperty("code", t.get("id").getAsLong());
        receipt.addProperty("credits", credits);
        receipt.addProperty("google_product_id", productId);
        receipt.addProperty("google_transaction_id", orderId);
        receipt.addProperty("google_purchase_token", token);
        return receipt;
    }

    private Object transactions(Req req) {
        Db.User me = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : db.creditTransactions) {
            if (t.get("rif_user").getAsLong() != me.id) continue;
            JsonObject o = t.deepCopy();
            o.remove("rif_user");
            out.add(o);
        }
        out.sort(Comparator.comparing((JsonObject t) -> Db.text(t, "date")).thenComparingLong(t -> t.get("id").getAsLong()).reversed());
        return Pages.listForwardViaPrev(req, out);
    }

    private Object balance(Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("balance", balance(db, req.self("id")));
        return o;
    }

    /** The sum of the user's credit transactions (SellApi spends through them too). */
    static int balance(Db db, Db.User u) {
        int sum = 0;
        for (JsonObject t : db.creditTransactions) {
            if (t.get("rif_user").getAsLong() != u.id) continue;
            sum += ("-".equals(Db.text(t, "sign")) ? -1 : 1) * t.get("credits").getAsInt();
        }
        return sum;
    }

    private Object promotions(Req req) {
        String country = req.query.get("country_code");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : db.promotions) {
            if (country == null || country.equalsIgnoreCase(Db.text(p, "country_code"))) out.add(promotionJson(p));
        }
        return Pages.list(req, out);
    }

    private Object promotion(Req req) {
        long id = AdDetailApi.number(req.vars.get("id"));
        for (JsonObject p : db.promotions) if (p.get("id").getAsLong() == id) return promotionJson(p);
        throw ApiError.notFound("Promotion " + id);
    }

    private static JsonObject promotionJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("country_code");
        o.remove("codes");
        return o;
    }

    /** A known code not used yet: its credits go to the caller and the code is spent. */
    private Object redeem(Req req) {
        String code = req.required("code").trim();
        for (JsonObject p : db.promotions) {
            for (var e : p.getAsJsonArray("codes")) {
                JsonObject c = e.getAsJsonObject();
                if (!code.equalsIgnoreCase(Db.text(c, "code")) || c.has("used_by")) continue;
                c.addProperty("used_by", req.caller.id);
                addTransaction(db, req.caller, Db.text(p, "title"), "Promotion", Db.text(c, "code"), c.get("credits").getAsInt(), "+");
                return new JsonObject();
            }
        }
        throw ApiError.of(400, COUPON_INVALID, "This coupon is not valid or has already been used.");
    }

    /** A credit transaction of the user: sign "+" adds to the balance, "-" spends (SellApi's store orders). */
    static JsonObject addTransaction(Db db, Db.User u, String description, String type, String product, int credits, String sign) {
        JsonObject t = new JsonObject();
        t.addProperty("id", db.newId());
        t.addProperty("rif_user", u.id);
        t.addProperty("description", description);
        t.addProperty("type", type);
        t.addProperty("product", product);
        t.addProperty("credits", credits);
        t.addProperty("sign", sign);
        t.addProperty("date", Db.now());
        db.creditTransactions.add(t);
        return t;
    }
}
