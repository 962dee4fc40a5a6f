// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Spec §3B/D/J/L for selling: POST ads (multipart, with its first picture), PUT ads/{id}, the
 * ad's pictures (POST / DELETE ads/{id}/images), tags (tags/suggest, POST / DELETE ads/{id}/tags),
 * delivery methods (POST / DELETE ads/{id}/delivery-methods), renewals (PUT ads/{id}/renew,
 * POST ads/renew) and the credit store: xtribestore/products/{code}, POST xtribestore/orders
 * (SlotAd, Renew, RenewAll, Showcase, Navi, paid from users/{me}/balance).
 * A private user publishes FREE_SLOTS ads for free; one more needs buy_slot=true and the SlotAd
 * credits (400 + 2001 without it, 400 + 8008 without enough credits). A renewal moves
 * date_expiry to 30 days from now.
 */
final class SellApi {
    static final int FREE_SLOTS = 6;
    static final int NO_SLOT = 2001;
    static final int SHOWCASE_FULL = 2002;
    static final int NO_CREDITS = 8008;
    /** Largest picture accepted (422 above, as the app expects). */
    static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    private final Db db;
    private int uploads;

    SellApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("POST", "ads", this::create);
        r.on("PUT", "ads/{id}", this::update);
        r.on("POST", "ads/{id}/images", this::addImage);
        r.on("DELETE", "ads/{id}/images/{imageId}", this::deleteImage);
        r.on("GET", "tags/suggest", this::suggest);
        r.on("POST", "ads/{id}/tags", this::addTag);
        r.on("DELETE", "ads/{id}/tags/{tagId}", this::removeTag);
        r.on("POST", "ads/{id}/delivery-methods", this::addDelivery);
        r.on("DELETE", "ads/{id}/delivery-methods/{joinId}", this::removeDelivery);
        r.on("PUT", "ads/{id}/renew", req -> renew(ownAd(req)));
        r.on("POST", "ads/renew", req -> {
            expiredAds(req.caller).forEach(this::renew);
            return new JsonObject();
        });
        r.on("GET", "xtribestore/products/{code}", this::product);
        r.on("POST", "xtribestore/orders", this::order);
    }

    // ---- ads ----

    private Object create(Req req) {
        Db.User me = req.caller;
        String name = req.param("name");
        if (name == null || name.isBlank()) throw ApiError.of(400, ApiError.GENERIC, "name is required");
        JsonObject category = category(req.param("rif_category"));
        int type = Integer.parseInt(req.required("type"));
        if (type != category.get("type").getAsInt()) throw ApiError.of(400, ApiError.GENERIC, "Category of another ad type");
        Req.Upload image = req.files.get("image_file");
        if (image == null) throw ApiError.of(400, ApiError.GENERIC, "image_file is required");
        if (image.bytes().length > MAX_IMAGE_BYTES) throw ApiError.field(ApiError.GENERIC, "image_file", "Image too large");

        JsonObject order = null;
        if (me.accountType() == 1 && db.publishedAds(me) >= FREE_SLOTS) {
            if (!"true".equals(req.query.get("buy_slot"))) throw ApiError.of(400, NO_SLOT, "No free slot left");
            order = pay(me, product("SlotAd"), product("SlotAd").get("credits").getAsInt());
        }

        JsonObject f = new JsonObject();
        for (String k : Db.AD_KEYS) f.add(k, JsonNull.INSTANCE);
        f.addProperty("in_showcase", false);
        f.addProperty("type", type);
        f.addProperty("name", name.trim());
        f.addProperty("description", req.param("description"));
        f.addProperty("currency", req.param("currency"));
        f.addProperty("price", number(req.param("price")));
        for (String k : new String[]{"fixed_price", "barter", "rent", "conditions", "multiple_quantity", "discount_percentage"}) {
            if (req.param(k) != null) f.addProperty(k, (int) Math.round(number(req.param(k))));
        }
        if (req.param("highlighted") != null) f.addProperty("highligthed", (int) Math.round(number(req.param("highlighted"))));
        if (req.param("full_price") != null) f.addProperty("full_price", number(req.param("full_price")));
        f.addProperty("attributes", req.param("attributes") == null ? "{}" : req.param("attributes"));
        position(req, f);
        f.addProperty("discount_percentage_date_expiry", req.param("discount_percentage_date_expiry"));
        f.addProperty("status", 0);
        f.addProperty("active", 1);
        f.addProperty("visits", 0);
        f.addProperty("date_insert", Db.now());
        f.addProperty("date_update", Db.now());
        f.addProperty("date_expiry", req.param("date_expiry") != null ? req.param("date_expiry") : inDays(30));

        Db.Ad ad = new Db.Ad(db.newId(), me.id, f);
        ad.categoryId = category.get("id").getAsLong();
        ad.imagePath = store(ad, image);
        db.ads.put(ad.id, ad);
        JsonObject out = db.adJson(ad, req, req.expand());
        if (order != null) out.add("xtribestore_order", order);
        return Reply.json(201, out);
    }

    /** The owner changes category, description, attributes, position and (stores) the discount. */
    private Object update(Req req) {
        Db.Ad ad = ownAd(req);
        for (String k : Db.AD_KEYS) {
            String v = req.param(k);
            if (v == null) continue;
            if (v.isEmpty()) ad.fields.add(k, com.google.gson.JsonNull.INSTANCE);
            else if (v.matches("-?\\d+")) ad.fields.addProperty(k, Long.parseLong(v));
            else if (v.matches("-?\\d*\\.\\d+")) ad.fields.addProperty(k, Double.parseDouble(v));
            else ad.fields.addProperty(k, v);
        }
        if (req.param("rif_category") != null) ad.categoryId = category(req.param("rif_category")).get("id").getAsLong();
        if (req.param("description") != null) ad.fields.addProperty("description", req.param("description"));
        if (req.param("attributes") != null) ad.fields.addProperty("attributes", req.param("attributes"));
        position(req, ad.fields);
        if (req.param("highlighted") != null) ad.fields.addProperty("highligthed", (int) Math.round(number(req.param("highlighted"))));
        if (req.param("full_price") != null) ad.fields.addProperty("full_price", blankOrNumber(req.param("full_price")));
        if (req.param("discount_percentage") != null) ad.fields.addProperty("discount_percentage", blankOrNumber(req.param("discount_percentage")));
        String until = req.param("discount_percentage_date_expiry");
        if (until != null) ad.fields.addProperty("discount_percentage_date_expiry", until.isEmpty() ? null : until);
        ad.fields.addProperty("date_update", Db.now());
        return db.adJson(ad, req, req.expand());
    }

    /**
     * position_type and, for a fixed position (1) with a place, its description and coordinates;
     * a mobile one (2) is where its seller last was (the position the app sends as users/{me}).
     */
    private static void position(Req req, JsonObject f) {
        if (req.param("position_type") != null) f.addProperty("position_type", Integer.parseInt(req.param("position_type")));
        if ("2".equals(req.param("position_type"))) {
            f.add("lat", req.caller.profile.get("lat"));
            f.add("lng", req.caller.profile.get("lng"));
        }
        if (req.param("lat") != null && req.param("lng") != null) {
            f.addProperty("lat", number(req.param("lat")));
            f.addProperty("lng", number(req.param("lng")));
            f.addProperty("position_description", req.param("position_description"));
        }
    }

    private Object addImage(Req req) {
        Db.Ad ad = ownAd(req);
        Req.Upload image = req.files.get("image_file");
        if (image == null) throw ApiError.of(400, ApiError.GENERIC, "image_file is required");
        if (image.bytes().length > MAX_IMAGE_BYTES) throw ApiError.field(ApiError.GENERIC, "image_file", "Image too large");
        Db.GalleryImage g = new Db.GalleryImage(db.newId(), Db.now(), store(ad, image));
        ad.gallery.add(g);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id());
        o.addProperty("date_insert", g.dateInsert());
        o.add("image", Db.imageUrls(req.url("media/" + g.path())));
        return Reply.json(201, o);
    }

    private Object deleteImage(Req req) {
        Db.Ad ad = ownAd(req);
        long id = AdDetailApi.number(req.vars.get("imageId"));
        Db.GalleryImage g = ad.gallery.stream().filter(i -> i.id() == id).findFirst()
                .orElseThrow(() -> ApiError.notFound("Image " + id));
        ad.gallery.remove(g);
        db.media.remove(g.path());
        return new JsonObject();
    }

    /** Keeps the picture under media/ads/, where the app loads it from without a token. */
    private String store(Db.Ad ad, Req.Upload image) {
        String name = image.filename() == null ? "" : image.filename();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        String path = "ads/" + ad.id + "-u" + (++uploads) + ext;
        db.media.put(path, new Db.Media(image.bytes(), ext.equalsIgnoreCase(".png") ? "image/png" : "image/jpeg"));
        return path;
    }

    // ---- tags and delivery methods ----

    /** Tags whose value starts with the text, most used first. */
    private Object suggest(Req req) {
        String text = req.query.getOrDefault("text", "").trim().toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : db.tags) {
            if (!text.isEmpty() && Db.text(t, "value").toLowerCase().startsWith(text)) out.add(db.tagJson(t, req));
        }
        out.sort((a, b) -> Long.compare(b.get("count").getAsLong(), a.get("count").getAsLong()));
        return Pages.list(req, out);
    }

    /** rif_tag links an existing tag; value links the tag of that text, made when new. */
    private Object addTag(Req req) {
        Db.Ad ad = ownAd(req);
        JsonObject tag = null;
        if (req.param("rif_tag") != null) {
            long id = AdDetailApi.number(req.param("rif_tag"));
            tag = db.tags.stream().filter(t -> t.get("id").getAsLong() == id).findFirst()
                    .orElseThrow(() -> ApiError.notFound("Tag " + id));
        } else {
            String value = req.required("value").trim().toLowerCase();
            for (JsonObject t : db.tags) if (value.equals(Db.text(t, "value"))) tag = t;
            if (tag == null) {
                tag = new JsonObject();
                tag.addProperty("id", db.newId());
                tag.addProperty("value", value);
                db.tags.add(tag);
            }
        }
        long id = tag.get("id").getAsLong();
        if (!ad.tagIds.contains(id)) ad.tagIds.add(id);
        return Reply.json(201, db.tagJson(tag, req));
    }

    private Object removeTag(Req req) {
        Db.Ad ad = ownAd(req);
        if (!ad.tagIds.remove((Long) AdDetailApi.number(req.vars.get("tagId")))) throw ApiError.notFound("Tag");
        return new JsonObject();
    }

    private Object addDelivery(Req req) {
        Db.Ad ad = ownAd(req);
        String code = req.required("rif_delivery_method");
        if (db.deliveryMethods.stream().noneMatch(m -> code.equals(Db.text(m, "code")))) throw ApiError.notFound("Delivery method " + code);
        Db.AdDelivery join = ad.deliveries.stream().filter(d -> d.code().equals(code)).findFirst().orElse(null);
        if (join == null) {
            join = new Db.AdDelivery(db.newId(), code);
            ad.deliveries.add(join);
        }
        for (com.google.gson.JsonElement e : db.adDeliveries(ad, req, true)) {
            if (e.getAsJsonObject().get("id").getAsLong() == join.id()) return Reply.json(201, e);
        }
        throw new IllegalStateException("join not rendered");
    }

    private Object removeDelivery(Req req) {
        Db.Ad ad = ownAd(req);
        long id = AdDetailApi.number(req.vars.get("joinId"));
        if (!ad.deliveries.removeIf(d -> d.id() == id)) throw ApiError.notFound("Delivery method of the ad");
        return new JsonObject();
    }

    // ---- renewals and the credit store ----

    private Object renew(Db.Ad ad) {
        ad.fields.addProperty("date_expiry", inDays(30));
        ad.fields.addProperty("date_update", Db.now());
        return new JsonObject();
    }

    /** The user's ads still open (status 0) whose date_expiry has passed. */
    private List<Db.Ad> expiredAds(Db.User u) {
        List<Db.Ad> out = new ArrayList<>();
        for (Db.Ad ad : db.ads.values()) if (ad.ownerId == u.id && ad.flag("status") == 0 && !ad.published()) out.add(ad);
        return out;
    }

    private Object product(Req req) {
        JsonObject p = product(req.vars.get("code")).deepCopy();
        p.addProperty("affected_items_count", "RenewAll".equals(req.vars.get("code")) ? expiredAds(req.caller).size() : 1);
        return p;
    }

    /**
     * Buys a product with credits: Showcase costs the area's credits, RenewAll the Renew price per
     * expired ad, the rest their own price. Answers the balance left.
     */
    private Object order(Req req) {
        Db.User me = req.caller;
        String code = req.required("rif_xtribestore_prod");
        JsonObject product = product(code);
        int price = product.get("credits").getAsInt();
        switch (code) {
            case "Showcase" -> {
                Db.Ad ad = ownAd(req, req.required("rif_ad"));
                long areaId = AdDetailApi.number(req.required("rif_geo_area"));
                JsonObject area = db.geoareas.stream().filter(g -> g.get("id").getAsLong() == areaId).findFirst()
                        .orElseThrow(() -> ApiError.notFound("Geoarea " + areaId));
                JsonObject slots = area.getAsJsonObject("products_showcase");
                if (slots.get("used").getAsInt() >= slots.get("max_items").getAsInt()) {
                    throw ApiError.of(400, SHOWCASE_FULL, "No showcase place left in " + Db.text(area, "description"));
                }
                pay(me, product, area.get("credits").getAsInt());
                slots.addProperty("used", slots.get("used").getAsInt() + 1);
                ad.fields.addProperty("in_showcase", true);
                JsonObject shown = new JsonObject();  // listed in the area's showcase
                shown.addProperty("rif_ad", ad.id);
                shown.addProperty("rif_geo_area", areaId);
                db.showcases.add(shown);
            }
            case "Renew" -> {
                Db.Ad ad = ownAd(req, req.required("rif_ad"));
                pay(me, product, price);
                renew(ad);
            }
            case "RenewAll" -> {
                List<Db.Ad> expired = expiredAds(me);
                pay(me, product, price * expired.size());
                expired.forEach(this::renew);
            }
            case "Navi" -> {
                pay(me, product, price);
                me.profile.addProperty("navigator_date_expiry", inDays(30));
            }
            default -> throw ApiError.of(400, ApiError.GENERIC, code + " is bought with its ad");
        }
        JsonObject o = new JsonObject();
        o.addProperty("credits", balance(me));
        return Reply.json(201, o);
    }

    /** Takes the credits (400 + 8008 when the balance is short); the order as createAd answers it. */
    private JsonObject pay(Db.User u, JsonObject product, int credits) {
        if (balance(u) < credits) throw ApiError.of(400, NO_CREDITS, "Not enough credits");
        // spent as a store transaction, which lowers the balance CreditsApi sums
        CreditsApi.addTransaction(db, u, Db.text(product, "description"), "VelvetorStore", Db.text(product, "prod_code"), credits, "-");
        JsonObject prod = new JsonObject();
        prod.addProperty("prod_code", Db.text(product, "prod_code"));
        prod.addProperty("credits", credits);
        JsonObject order = new JsonObject();
        order.add("xtribestore_prod", prod);
        return order;
    }

    private int balance(Db.User u) {
        return CreditsApi.balance(db, u);
    }

    private JsonObject product(String code) {
        return db.storeProducts.stream().filter(p -> code.equals(Db.text(p, "prod_code"))).findFirst()
                .orElseThrow(() -> ApiError.notFound("Product " + code));
    }

    // ---- lookups ----

    private JsonObject category(String id) {
        long n = id == null ? -1 : AdDetailApi.number(id);
        return db.categories.stream().filter(c -> c.get("id").getAsLong() == n).findFirst()
                .orElseThrow(() -> ApiError.of(400, ApiError.GENERIC, "Unknown category " + id));
    }

    private Db.Ad ownAd(Req req) {
        return ownAd(req, req.vars.get("id"));
    }

    /** The caller's ad of that id, in any state; 404 when unknown, 403 when someone else's. */
    private Db.Ad ownAd(Req req, String id) {
        Db.Ad ad = db.ads.get(AdDetailApi.number(id));
        if (ad == null) throw ApiError.notFound("Ad " + id);
        if (ad.ownerId != req.caller.id) throw ApiError.of(403, ApiError.GENERIC, "Not your ad");
        return ad;
    }

    private static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw ApiError.of(400, ApiError.GENERIC, "Not a number: " + text);
        }
    }

    /** "" clears the value. */
    private static Double blankOrNumber(String text) {
        return text.isEmpty() ? null : number(text);
    }

    private static String inDays(int days) {
        return Db.DATE_TIME.format(Instant.now().plus(days, ChronoUnit.DAYS));
    }
}
