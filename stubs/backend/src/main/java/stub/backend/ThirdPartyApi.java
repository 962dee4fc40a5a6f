// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Spec §4: the third-party calls the app makes by absolute URL, answered from the seed's
 * "places" and "ip_locations". Served outside /v1/ without authentication (an Authorization
 * header is ignored); patterns are relative to "/": Google Places autocomplete and details under
 * maps/api/place/, ipstack under ipstack/. Both always answer 200, failures go in the body.
 */
final class ThirdPartyApi {
    private final Db db;

    ThirdPartyApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.open("GET", "maps/api/place/autocomplete/json", this::autocomplete);
        r.open("GET", "maps/api/place/details/json", this::details);
        r.open("GET", "ipstack/check", this::ipstack);
    }

    /** Places whose description (or an alias) has a word starting with input, case-insensitive. */
    private Object autocomplete(Req req) {
        String input = req.query.getOrDefault("input", "").trim();
        JsonArray predictions = new JsonArray();
        for (JsonObject p : db.places) {
            if (input.isEmpty() || !matches(p, input)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("description", Db.text(p, "description"));
            o.addProperty("place_id", Db.text(p, "place_id"));
            predictions.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        out.add("predictions", predictions);
        return out;
    }

    private static boolean matches(JsonObject place, String input) {
        List<String> names = new ArrayList<>();
        names.add(Db.text(place, "description"));
        if (place.has("aliases")) for (JsonElement a : place.getAsJsonArray("aliases")) names.add(a.getAsString());
        for (String n : names) {
            for (int i = 0; i < n.length(); i++) {
                boolean wordStart = i == 0 || !Character.isLetterOrDigit(n.charAt(i - 1));
                if (wordStart && n.regionMatches(true, i, input, 0, input.length())) return true;
            }
        }
        return false;
    }

    /** The place by placeid (fields is ignored: all of them are returned); INVALID_REQUEST when unknown. */
    private Object details(Req req) {
        JsonObject out = new JsonObject();
        for (JsonObject p : db.places) {
            if (!Db.text(p, "place_id").equals(req.query.get("placeid"))) continue;
            JsonObject location = new JsonObject();
            location.add("lat", p.get("lat"));
            location.add("lng", p.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("place_id", Db.text(p, "place_id"));
            result.addProperty("name", Db.text(p, "name"));
            result.addProperty("formatted_address", Db.text(p, "formatted_address"));
            result.add("geometry", geometry);
            out.addProperty("status", "OK");
            out.add("result", result);
            return out;
        }
        out.addProperty("status", "INVALID_REQUEST");
        return out;
    }

    /** The caller's address looked up in ip_locations; ipstack's error body when it is not there. */
    private Object ipstack(Req req) {
        JsonObject location = db.ipLocations.get(req.remoteAddress());
        if (location != null) return location.deepCopy();
        JsonObject error = new JsonObject();
        error.addProperty("code", 106);
        error.addProperty("type", "invalid_ip_address");
        error.addProperty("info", "No location for " + req.remoteAddress());
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.add("error", error);
        return out;
    }
}
