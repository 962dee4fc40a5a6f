// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spec §3C, GET ads/search in its modes: cluster=true gives L<Cluster> (the map), rif_user gives
 * L<Ad> (one user's ads), otherwise L<SearchGroup> (the explore list, or the ads of one cluster
 * when bound_top_left / bound_bottom_right are given). The filter keys are those of the client's
 * XTFilter.getHashMap().
 */
final class AdsApi {
    private final Db db;

    AdsApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "ads/search", this::search);
    }

    private Object search(Req req) {
        if ("true".equals(req.query.get("cluster"))) return Pages.single(req, clusters(req, matching(req, null)));
        String rifUser = param(req, "rif_user");
        if (rifUser != null) return userAds(req, rifUser);
        return Pages.listForwardViaPrev(req, groups(req, matching(req, null)));
    }

    /**
     * One user's ads. Published ones only, except with only_active=false on the caller's own ads
     * (the "my ads" screen's "expired, renewable" filter), which lists those that expired instead.
     */
    private Object userAds(Req req, String rifUser) {
        Db.User owner = "me".equals(rifUser) ? req.caller : null;
        try {
            if (owner == null) owner = db.users.get(Long.parseLong(rifUser));
        } catch (NumberFormatException ignored) {
            // not a user id
        }
        if (owner == null) throw ApiError.notFound("User " + rifUser);
        boolean all = owner == req.caller && "false".equals(req.query.get("only_active"));
        List<JsonObject> out = new ArrayList<>();
        for (Db.Ad ad : matching(req, all ? owner : null)) {
            if (ad.ownerId == owner.id && (!all || ad.expired())) out.add(db.adJson(ad, req, req.expand()));
        }
        return Pages.list(req, out);
    }

    /**
     * One STORE SearchGroup per store with its ads and one AD SearchGroup per private user's ad,
     * ordered by each group's first ad (the ads come in order_by order).
     */
    private List<JsonObject> groups(Req req, List<Db.Ad> ads) {
        Map<String, List<Db.Ad>> byGroup = new LinkedHashMap<>();
        for (Db.Ad ad : ads) {
            String key = db.users.get(ad.ownerId).accountType() == 2 ? "store " + ad.ownerId : "ad " + ad.id;
            byGroup.computeIfAbsent(key, k -> new ArrayList<>()).add(ad);
        }
        List<JsonObject> out = new ArrayList<>();
        for (List<Db.Ad> own : byGroup.values()) {
            Db.User u = db.users.get(own.get(0).ownerId);
            boolean store = u.accountType() == 2;
            JsonObject user = db.userJson(u, req, Set.of("store"));
            Double nearest = null;
            JsonArray items = new JsonArray();
            for (Db.Ad ad : own) {
                Double d = Db.distanceKm(ad, req);
                if (d != null && (nearest == null || d < nearest)) nearest = d;
                items.add(db.adJson(ad, req, req.expand()));
            }
            JsonObject g = new JsonObject();
            g.addProperty("type", store ? "STORE" : "AD");
            g.addProperty("ad_count", own.size());
            g.addProperty("distance", nearest);
            g.addProperty("distance_unit", "km");
            g.add("user", user);
            if (store && user.has("store")) g.add("store", user.get("store").deepCopy());
            g.add("ads", items);
            out.add(g);
        }
        return out;
    }

    /**
     * The ads grouped into grid cells of 360 / 2^zoom_level degrees (default zoom 10); per cell
     * the mean position and the extremes of its ads, each as {"value": number}. Most ads first.
     */
    private List<JsonObject> clusters(Req req, List<Db.Ad> ads) {
        Double z = req.queryNumber("zoom_level");
        long zoom = z == null ? 10 : Math.max(0, Math.min(25, Math.round(z)));
        double cell = 360 / Math.pow(2, zoom);
        Map<String, List<Db.Ad>> cells = new LinkedHashMap<>();
        for (Db.Ad ad : ads) {
            Double lat = ad.number("lat"), lng = ad.number("lng");
            if (lat == null || lng == null) continue;
            String key = zoom + "/" + (long) Math.floor(lat / cell) + "/" + (long) Math.floor(lng / cell);
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(ad);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<Db.Ad>> e : cells.entrySet()) {
            List<Db.Ad> in = e.getValue();
            double[] lats = in.stream().mapToDouble(a -> a.number("lat")).toArray();
            double[] lngs = in.stream().mapToDouble(a -> a.number("lng")).toArray();
            JsonObject c = new JsonObject();
            c.addProperty("key", e.getKey());
            c.addProperty("doc_count", in.size());
            c.add("lat", value(Arrays.stream(lats).average().orElseThrow()));
            c.add("lng", value(Arrays.stream(lngs).average().orElseThrow()));
            c.add("min_lat", value(Arrays.stream(lats).min().orElseThrow()));
            c.add("max_lat", value(Arrays.stream(lats).max().orElseThrow()));
            c.add("min_lng", value(Arrays.stream(lngs).min().orElseThrow()));
            c.add("max_lng", value(Arrays.stream(lngs).max().orElseThrow()));
            out.add(c);
        }
        out.sort(Comparator.comparingInt((JsonObject c) -> -c.get("doc_count").getAsInt()));
        return out;
    }

    private static JsonObject value(double v) {
        JsonObject o = new JsonObject();
        o.addProperty("value", v);
        return o;
    }

    // ---- filters and order ----

    /**
     * The ads that pass the query's filters, in order_by order. Published ads only, unless
     * allOf names the owner whose ads are all wanted.
     */
    private List<Db.Ad> matching(Req req, Db.User allOf) {
        List<Db.Ad> out = new ArrayList<>();
        for (Db.Ad ad : db.ads.values()) {
            boolean visible = ad.published() || (allOf != null && ad.ownerId == allOf.id);
            if (visible && db.users.containsKey(ad.ownerId) && passes(ad, req)) out.add(ad);
        }
        out.sort(order(req));
        return out;
    }

    /**
     * The XTFilter keys as the client sends them: fixed_price and hide_my_ads always go as 0|1,
     * and 0 means "no restriction"; conditions only concerns ads that have a condition (products);
     * price_min=0&price_max=0 asks for "let's talk" ads, which count as price 0 in any range.
     */
    private boolean passes(Db.Ad ad, Req req) {
        Db.User owner = db.users.get(ad.ownerId);
        String adType = param(req, "ad_type");
        if (adType != null && !adType.equals(String.valueOf(ad.type()))) return false;
        String text = param(req, "text");
        if (text != null && !contains(Db.text(ad.fields, "name"), text) && !contains(Db.text(ad.fields, "description"), text)) return false;
        String accountType = param(req, "account_type");
        if (accountType != null && !accountType.equals(String.valueOf(owner.accountType()))) return false;
        String conditions = param(req, "conditions");
        Double adConditions = ad.number("conditions");
        if (conditions != null && adConditions != null && !conditions.equals(String.valueOf(adConditions.intValue()))) return false;
        String categories = param(req, "categories");
        if (categories != null && !Arrays.asList(categories.split("\\s*,\\s*")).contains(String.valueOf(ad.categoryId))) return false;
        String methods = param(req, "delivery_methods");
        if (methods != null) {
            List<String> codes = Arrays.asList(methods.split("\\s*,\\s*"));
            if (ad.deliveries.stream().noneMatch(d -> codes.contains(d.code()))) return false;
        }
        if ("1".equals(param(req, "barter")) && ad.flag("barter") != 1) return false;
        if ("1".equals(param(req, "rent")) && ad.flag("rent") != 1) return false;
        if ("1".equals(param(req, "fixed_price")) && ad.flag("fixed_price") != 1) return false;
        if ("1".equals(param(req, "hide_my_ads")) && ad.ownerId == req.caller.id) return false;
        if ("true".equals(param(req, "not_in_showcase")) && ad.inShowcase()) return false;
        Double min = req.queryNumber("price_min"), max = req.queryNumber("price_max");
        Double price = ad.number("price");
        double p = price == null || price <= 0 ? 0 : price;
        if ((min != null && p < min) || (max != null && p > max)) return false;
        return inBox(ad, req);
    }

    /** bound_top_left / bound_bottom_right ("lat,lng" each), taken as min/max of the two corners. */
    private static boolean inBox(Db.Ad ad, Req req) {
        double[] a = point(param(req, "bound_top_left")), b = point(param(req, "bound_bottom_right"));
        if (a == null || b == null) return true;
        Double lat = ad.number("lat"), lng = ad.number("lng");
        return lat != null && lng != null
                && lat >= Math.min(a[0], b[0]) && lat <= Math.max(a[0], b[0])
                && lng >= Math.min(a[1], b[1]) && lng <= Math.max(a[1], b[1]);
    }

    /** order_by: distance (default, nearest first), date (newest first), price_asc, price_desc ("let's talk" last). */
    private static Comparator<Db.Ad> order(Req req) {
        String by = param(req, "order_by");
        Comparator<Db.Ad> c;
        if ("date".equals(by)) {
            c = Comparator.comparing((Db.Ad a) -> Db.text(a.fields, "date_insert"), Comparator.nullsLast(Comparator.reverseOrder()));
        } else if ("price_asc".equals(by) || "price_desc".equals(by)) {
            Comparator<Double> prices = by.equals("price_asc") ? Comparator.naturalOrder() : Comparator.reverseOrder();
            c = Comparator.comparing(AdsApi::realPrice, Comparator.nullsLast(prices));
        } else {
            c = Comparator.comparing((Db.Ad a) -> Db.distanceKm(a, req), Comparator.nullsLast(Comparator.naturalOrder()));
        }
        return c.thenComparingLong(a -> a.id);
    }

    /** The price, null for "let's talk" (null or <= 0). */
    private static Double realPrice(Db.Ad ad) {
        Double p = ad.number("price");
        return p == null || p <= 0 ? null : p;
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase().contains(needle.toLowerCase());
    }

    private static double[] point(String latLng) {
        if (latLng == null) return null;
        String[] parts = latLng.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Query parameter trimmed, null when absent or blank. */
    private static String param(Req req, String name) {
        String v = req.query.get(name);
        return v == null || v.isBlank() ? null : v.trim();
    }
}
