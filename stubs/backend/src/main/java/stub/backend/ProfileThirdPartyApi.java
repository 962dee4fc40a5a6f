// Stand-in for the Foursquare and Facebook Graph web services (which can't be had here),
// written from the app's callers (location/foursquare, model/datasource/FacebookPagesDataSource,
// model/viewmodel/FacebookMeViewModel).
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The third-party calls of the profile's edit page, served outside /v1/ without the app's token
 * (patterns relative to "/"): Foursquare's venue search under foursquare/v2/ (the check-in, from
 * the seed's "venues") and the Facebook Graph under graph/ ("me", the pages a user manages and a
 * page's picture, from the seed's "facebook_users", each found by its access token).
 */
final class ProfileThirdPartyApi {
    private final Db db;

    ProfileThirdPartyApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.open("GET", "foursquare/v2/venues/search", this::venues);
        r.open("GET", "graph/{version}/me", this::me);
        r.open("GET", "graph/{version}/{id}/accounts", this::accounts);
        // the SDK joins the version and a path that starts with '/' as "v9.0//{id}/accounts"
        r.open("GET", "graph/{version}//{id}/accounts", this::accounts);
        r.open("GET", "graph/{id}/picture", this::picture);
    }

    // ---- Foursquare ----

    /** The venues within radius metres (default 100) of ll ("lat,lng"), nearest first. */
    private Object venues(Req req) {
        String[] ll = req.query.getOrDefault("ll", "").split(",");
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(ll[0]);
            lng = Double.parseDouble(ll[1]);
            radius = req.query.containsKey("radius") ? Double.parseDouble(req.query.get("radius")) : 100;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            JsonObject meta = new JsonObject();
            meta.addProperty("code", 400);
            meta.addProperty("errorType", "param_error");
            meta.addProperty("errorDetail", "Must provide a valid ll");
            JsonObject out = new JsonObject();
            out.add("meta", meta);
            out.add("response", new JsonObject());
            return Reply.json(400, out);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : db.venues) {
            JsonObject location = v.getAsJsonObject("location");
            double d = metres(lat, lng, location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
            if (d > radius) continue;
            JsonObject venue = v.deepCopy();
            JsonObject at = venue.getAsJsonObject("location");
            at.addProperty("distance", Math.round(d));
            JsonObject display = new JsonObject();
            display.addProperty("label", "display");
            display.add("lat", at.get("lat"));
            display.add("lng", at.get("lng"));
            JsonArray labeled = new JsonArray();
            labeled.add(display);
            at.add("labeledLatLngs", labeled);
            found.add(venue);
        }
        found.sort(Comparator.comparingDouble(v -> v.getAsJsonObject("location").get("distance").getAsDouble()));
        JsonArray venues = new JsonArray();
        found.forEach(venues::add);
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        meta.addProperty("requestId", Long.toHexString(db.newId()));
        JsonObject response = new JsonObject();
        response.add("venues", venues);
        JsonObject out = new JsonObject();
        out.add("meta", meta);
        out.add("response", response);
        return out;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    // ---- Facebook Graph ----

    /** The Graph user whose access_token the request carries; Graph's OAuth error otherwise. */
    private JsonObject graphUser(Req req) {
        String token = req.query.get("access_token");
        for (JsonObject u : db.facebookUsers) {
            if (Db.text(u, "access_token").equals(token)) return u;
        }
        return null;
    }

    private static Reply oauthError() {
        JsonObject error = new JsonObject();
        error.addProperty("message", "Invalid OAuth access token.");
        error.addProperty("type", "OAuthException");
        error.addProperty("code", 190);
        JsonObject out = new JsonObject();
        out.add("error", error);
        return Reply.json(400, out);
    }

    /** id, name and picture (as Graph nests it: picture.data.url). */
    private Object me(Req req) {
        JsonObject u = graphUser(req);
        if (u == null) return oauthError();
        JsonObject data = new JsonObject();
        data.addProperty("url", pictureUrl(req, Db.text(u, "id")));
        JsonObject picture = new JsonObject();
        picture.add("data", data);
        JsonObject out = new JsonObject();
        out.addProperty("id", Db.text(u, "id"));
        out.addProperty("name", Db.text(u, "name"));
        out.add("picture", picture);
        return out;
    }

    /** The pages the token's user manages, all in one page (cursors around it). */
    private Object accounts(Req req) {
        JsonObject u = graphUser(req);
        if (u == null || !Db.text(u, "id").equals(req.vars.get("id"))) return oauthError();
        JsonArray pages = new JsonArray();
        for (JsonElement p : u.getAsJsonArray("pages")) pages.add(p.deepCopy());
        JsonObject out = new JsonObject();
        out.add("data", pages);
        if (!pages.isEmpty()) {
            JsonObject cursors = new JsonObject();
            cursors.addProperty("before", Db.text(pages.get(0).getAsJsonObject(), "id"));
            cursors.addProperty("after", Db.text(pages.get(pages.size() - 1).getAsJsonObject(), "id"));
            JsonObject paging = new JsonObject();
            paging.add("cursors", cursors);
            out.add("paging", paging);
        }
        return out;
    }

    /** A plain square in a colour of its own for each user or page id. */
    private Object picture(Req req) {
        String id = req.vars.get("id");
        return new Reply(200, Db.squarePng(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f)), "image/png");
    }

    private static String pictureUrl(Req req, String id) {
        return "http://" + req.host() + "/graph/" + id + "/picture";
    }
}
