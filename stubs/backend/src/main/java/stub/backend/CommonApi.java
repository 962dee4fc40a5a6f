// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Start-up data and small lists: version/check, ads/categories, delivery-methods,
 * showcase/geoareas, chat/media-urls, users/{me}/notifications (and setting one read), and the uploaded files
 * (media/...), which the app loads without a token.
 */
final class CommonApi {
    static final Set<String> VERSION_MODES = Set.of("NONE", "INFO", "WARNING", "BLOCK");

    private final Db db;

    CommonApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.open("GET", "version/check", this::versionCheck);
        r.on("GET", "ads/categories", req -> Pages.list(req, Pages.filter(req, copies(db.categories))));
        r.on("GET", "delivery-methods", req -> Pages.list(req, Pages.filter(req, copies(db.deliveryMethods))));
        r.on("GET", "showcase/geoareas", this::geoareas);
        r.on("GET", "chat/media-urls", this::mediaUrls);
        r.on("GET", "users/{id}/notifications", this::notifications);
        r.on("PUT", "users/{id}/notifications/{nid}/read", this::readNotification);
        r.open("GET", "media/{dir}/{file}", this::media);
    }

    /** Only the Velvetor-Version-Control-Mode header matters to the app (spec §1.8). */
    private Object versionCheck(Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", db.versionMode);
        o.addProperty("version", req.header("Velvetor-Version-Control-Version"));
        return Reply.json(200, o).header("Velvetor-Version-Control-Mode", db.versionMode);
    }

    /** Nearest first when lat/lng are given; products_showcase always present (the parser needs it). */
    private Object geoareas(Req req) {
        List<JsonObject> areas = copies(db.geoareas);
        for (JsonObject a : areas) {
            JsonObject ps = a.getAsJsonObject("products_showcase");
            ps.addProperty("available", Math.max(0, ps.get("max_items").getAsInt() - ps.get("used").getAsInt()));
        }
        try {
            double lat = Double.parseDouble(req.query.get("lat"));
            double lng = Double.parseDouble(req.query.get("lng"));
            areas.sort(Comparator.comparingDouble(a -> distance(a, lat, lng)));
        } catch (NullPointerException | NumberFormatException noPosition) {
            // keep seed order
        }
        return Pages.list(req, Pages.filter(req, areas));
    }

    private static double distance(JsonObject area, double lat, double lng) {
        double dLat = area.get("lat").getAsDouble() - lat;
        double dLng = (area.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    /** Base URLs without a trailing '/': chat images live under media/chat, the rest under media. */
    private Object mediaUrls(Req req) {
        JsonObject o = new JsonObject();
        o.add("chat", Db.imageUrls(req.url("media/chat")));
        o.add("others", Db.imageUrls(req.url("media")));
        return o;
    }

    /**
     * The caller's notifications, newest first; only_unread=true keeps those without date_read.
     * _links.self keeps the query, so the app finds only_unread=true there and reads the unread
     * count from _meta.totalCount.
     */
    private Object notifications(Req req) {
        Db.User me = req.self("id");
        boolean onlyUnread = "true".equals(req.query.get("only_unread"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : db.notifications) {
            if (n.get("receiver").getAsLong() != me.id) continue;
            if (onlyUnread && !n.get("date_read").isJsonNull()) continue;
            out.add(notificationJson(n, req));
        }
        out.sort(Comparator.comparing((JsonObject n) -> Db.text(n, "date_insert")).reversed());
        return Pages.list(req, Pages.filter(req, out));
    }

    /** The caller's notification named by {nid} gets its date_read (once); 404 for someone else's. */
    private Object readNotification(Req req) {
        Db.User me = req.self("id");
        JsonObject n = db.notifications.stream().filter(x -> x.get("id").getAsString().equals(req.vars.get("nid"))
                && x.get("receiver").getAsLong() == me.id).findFirst().orElseThrow(() -> ApiError.notFound("Notification " + req.vars.get("nid")));
        if (n.get("date_read").isJsonNull()) n.addProperty("date_read", Db.now());
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /** The Notification shape; an ad-expiry one (rif_ad in the seed) embeds its ad. */
    private JsonObject notificationJson(JsonObject n, Req req) {
        JsonObject o = new JsonObject();
        long receiver = n.get("receiver").getAsLong();
        JsonElement sender = n.get("sender");
        o.addProperty("id", n.get("id").getAsLong());
        o.addProperty("type", n.get("type").getAsInt());
        o.addProperty("message", Db.text(n, "message"));
        o.add("receiver", db.userJson(db.users.get(receiver), req, Set.of()));
        o.add("sender", sender == null || sender.isJsonNull() || !db.users.containsKey(sender.getAsLong())
                ? JsonNull.INSTANCE : db.userJson(db.users.get(sender.getAsLong()), req, Set.of()));
        o.addProperty("date_insert", Db.text(n, "date_insert"));
        o.addProperty("date_delivery", Db.text(n, "date_insert"));
        o.addProperty("date_read", Db.text(n, "date_read"));
        o.addProperty("status", n.get("date_read").isJsonNull() ? 0 : 1);
        if (n.has("rif_ad")) o.add("ad", db.adJson(db.ads.get(n.get("rif_ad").getAsLong()), req, Set.of()));
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + receiver + "/notifications/" + n.get("id").getAsLong())));
        o.add("_links", links);
        return o;
    }

    private Object media(Req req) {
        Db.Media m = db.media.get(req.vars.get("dir") + "/" + req.vars.get("file"));
        if (m == null) throw ApiError.notFound("File");
        return new Reply(200, m.bytes(), m.contentType());
    }

    static List<JsonObject> copies(List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) out.add(o.deepCopy());
        return out;
    }
}
