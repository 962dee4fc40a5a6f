// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Spec §3C, the showcase tab: GET showcase/geoareas/{id}/ads (the published ads shown in that
 * area's showcase, the seed's "showcases", nearest first) and GET ads/interesting (the most
 * interesting published ads anywhere: most visited first). Both take ad_type, lat, lng and text
 * (in name or description).
 */
final class ShowcaseApi {
    private final Db db;

    ShowcaseApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "showcase/geoareas/{id}/ads", this::areaAds);
        r.on("GET", "ads/interesting", this::interesting);
    }

    private Object areaAds(Req req) {
        long area = AdDetailApi.number(req.vars.get("id"));
        if (db.geoareas.stream().noneMatch(a -> a.get("id").getAsLong() == area)) throw ApiError.notFound("Geoarea " + area);
        List<Db.Ad> ads = new ArrayList<>();
        for (JsonObject s : db.showcases) {
            Db.Ad ad = db.ads.get(s.get("rif_ad").getAsLong());
            if (s.get("rif_geo_area").getAsLong() == area && passes(ad, req)) ads.add(ad);
        }
        ads.sort(Comparator.comparing((Db.Ad a) -> Db.distanceKm(a, req), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(a -> a.id));
        return list(req, ads);
    }

    private Object interesting(Req req) {
        List<Db.Ad> ads = new ArrayList<>();
        for (Db.Ad ad : db.ads.values()) if (passes(ad, req)) ads.add(ad);
        ads.sort(Comparator.comparingInt((Db.Ad a) -> -a.flag("visits")).thenComparingLong(a -> a.id));
        return list(req, ads);
    }

    private boolean passes(Db.Ad ad, Req req) {
        String type = req.query.get("ad_type"), text = req.query.get("text");
        if (!ad.published() || !db.users.containsKey(ad.ownerId)) return false;
        if (type != null && !type.isBlank() && !type.trim().equals(String.valueOf(ad.type()))) return false;
        return text == null || text.isBlank() || contains(ad, "name", text.trim()) || contains(ad, "description", text.trim());
    }

    private static boolean contains(Db.Ad ad, String key, String text) {
        String value = Db.text(ad.fields, key);
        return value != null && value.toLowerCase().contains(text.toLowerCase());
    }

    private JsonObject list(Req req, List<Db.Ad> ads) {
        List<JsonObject> out = new ArrayList<>();
        for (Db.Ad ad : ads) out.add(db.adJson(ad, req, req.expand()));
        return Pages.list(req, out);
    }
}
