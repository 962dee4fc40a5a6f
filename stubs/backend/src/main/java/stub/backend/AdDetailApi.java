// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Spec §3B/D/G/N around one ad: GET / HEAD ads/{id}, the owner's users/{me}/ads/{id}, the ad's
 * images, delivery-methods, tags, translate (its deals are in DealsApi), and
 * the reports (ads/reports/types, POST ads/reports), and the owner's PUT ads/{id}/close. Literal routes (ads/search,
 * ads/categories, ads/reports ...) win over ads/{id} in the Router.
 */
final class AdDetailApi {
    private final Db db;

    AdDetailApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "ads/{id}", this::getAd);
        r.on("HEAD", "ads/{id}", this::headAd);
        r.on("GET", "users/{user}/ads/{id}", this::getOwnAd);
        r.on("GET", "ads/{id}/images", this::images);
        r.on("GET", "ads/{id}/delivery-methods", this::deliveryMethods);
        r.on("GET", "ads/{id}/tags", this::tags);
        r.on("GET", "ads/{id}/translate", this::translate);
        r.on("GET", "ads/reports/types", req -> Pages.list(req, Pages.filter(req, CommonApi.copies(db.reportTypes))));
        r.on("POST", "ads/reports", this::report);
        r.on("PUT", "ads/{id}/close", this::close);
    }

    /** The owner closes the ad (status 2): it leaves the searches and ads/{id} answers 404. */
    private Object close(Req req) {
        Db.Ad ad = ad(req);
        if (ad.ownerId != req.caller.id) throw ApiError.of(403, ApiError.GENERIC, "Not your ad");
        ad.fields.addProperty("status", 2);
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /** Published, not expired ads only (404 otherwise, for the owner too); increase_visits=true counts a visit. */
    private Object getAd(Req req) {
        Db.Ad ad = ad(req);
        if (!ad.published()) throw ApiError.notFound("Ad " + ad.id);
        return visit(ad, req);
    }

    /** 200 when the ad is published and not expired, else 404; never a body. */
    private Object headAd(Req req) {
        if (!ad(req).published()) throw ApiError.notFound("Ad");
        return new Reply(200, new byte[0], "application/json; charset=UTF-8");
    }

    /** The caller's own ad in any state (closed, expired); 404 for someone else's. */
    private Object getOwnAd(Req req) {
        Db.User me = req.self("user");
        Db.Ad ad = ad(req);
        if (ad.ownerId != me.id) throw ApiError.notFound("Ad " + ad.id);
        return visit(ad, req);
    }

    private JsonObject visit(Db.Ad ad, Req req) {
        if ("true".equals(req.query.get("increase_visits"))) ad.fields.addProperty("visits", ad.flag("visits") + 1);
        JsonObject o = db.adJson(ad, req, req.expand());
        JsonObject deal = req.expand().contains("active_deal") && req.caller != null ? new DealsApi(db).activeDeal(ad, req) : null;
        if (deal != null) o.add("active_deal", deal);
        return o;
    }

    /** L<ImageGallery>: the ad's extra pictures (not its main image). */
    private Object images(Req req) {
        Db.Ad ad = visibleAd(req);
        List<JsonObject> out = new ArrayList<>();
        for (Db.GalleryImage g : ad.gallery) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id());
            o.addProperty("date_insert", g.dateInsert());
            o.add("image", Db.imageUrls(req.url("media/" + g.path())));
            JsonObject links = new JsonObject();
            links.add("self", Pages.href(req.url("ads/" + ad.id + "/images/" + g.id())));
            o.add("_links", links);
            out.add(o);
        }
        return Pages.list(req, out);
    }

    /** L<AdDeliveryMethod>, each with its DeliveryMethod when expand lists delivery_method. */
    private Object deliveryMethods(Req req) {
        Db.Ad ad = visibleAd(req);
        List<JsonObject> out = new ArrayList<>();
        db.adDeliveries(ad, req, req.expand().contains("delivery_method")).forEach(e -> out.add(e.getAsJsonObject()));
        return Pages.list(req, out);
    }

    private Object tags(Req req) {
        Db.Ad ad = visibleAd(req);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : db.tags) if (ad.tagIds.contains(t.get("id").getAsLong())) out.add(db.tagJson(t, req));
        return Pages.list(req, out);
    }

    /** No translation service here: the description comes back marked "[lang] ". */
    private Object translate(Req req) {
        Db.Ad ad = visibleAd(req);
        String lang = req.query.get("lang");
        if (lang == null || lang.isBlank()) throw ApiError.field(ApiError.GENERIC, "lang", "lang is required");
        String description = Db.text(ad.fields, "description");
        JsonObject o = new JsonObject();
        o.addProperty("lang", lang.trim());
        o.addProperty("description", description == null ? null : "[" + lang.trim() + "] " + description);
        return o;
    }

    /** rif_type must be a code of ads/reports/types (400 otherwise); the reporter is the caller. */
    private Object report(Req req) {
        Db.Ad ad = db.ads.get(number(req.required("rif_ad")));
        if (ad == null) throw ApiError.notFound("Ad " + req.param("rif_ad"));
        String type = req.required("rif_type");
        if (db.reportTypes.stream().noneMatch(t -> type.equals(Db.text(t, "code")))) {
            throw ApiError.of(400, ApiError.GENERIC, "Unknown report type " + type);
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", db.newId());
        report.addProperty("rif_user", req.caller.id);
        report.addProperty("rif_ad", ad.id);
        report.addProperty("rif_type", type);
        report.addProperty("message", req.param("message"));
        report.addProperty("date_insert", Db.now());
        db.reports.add(report);
        return Reply.json(201, report.deepCopy());
    }

    // ---- lookups ----

    /** The ad named by the {id} path variable, in any state; 404 when unknown. */
    private Db.Ad ad(Req req) {
        Db.Ad ad = db.ads.get(number(req.vars.get("id")));
        if (ad == null) throw ApiError.notFound("Ad " + req.vars.get("id"));
        return ad;
    }

    /** The ad when it is published or the caller's own; 404 otherwise. */
    private Db.Ad visibleAd(Req req) {
        Db.Ad ad = ad(req);
        if (!ad.published() && ad.ownerId != req.caller.id) throw ApiError.notFound("Ad " + ad.id);
        return ad;
    }

    /** A numeric id, -1 when the text is not one (so it matches nothing). */
    static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
