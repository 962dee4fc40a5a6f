// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * List envelope (spec §1.6): {"items", "_meta":{totalCount,pageCount,currentPage,perPage},
 * "_links":{self,next,prev}} with Yii2-style "page" / "per-page" parameters ("per-page=0" = all),
 * plus the "filters[i][field|value|condition]" query convention (eq, like, in).
 */
final class Pages {
    /** Page size when the request names none; tests set it to page small lists. */
    static volatile int defaultPerPage = 20;

    private Pages() {}

    static JsonObject list(Req req, List<JsonObject> all) {
        return list(req, all, intParam(req, "per-page", defaultPerPage), false);
    }

    /** Every item in one page, whatever "per-page" says (map clusters). */
    static JsonObject single(Req req, List<JsonObject> all) {
        return list(req, all, 0, false);
    }

    /**
     * For lists the app pages FORWARD via _links.prev (HomeDataSource, ClusterDataSource:
     * next = result.getPrevUrl()): the following page goes under "prev", the preceding one under
     * "next".
     */
    static JsonObject listForwardViaPrev(Req req, List<JsonObject> all) {
        return list(req, all, intParam(req, "per-page", defaultPerPage), true);
    }

    private static JsonObject list(Req req, List<JsonObject> all, int perPage, boolean forwardViaPrev) {
        int total = all.size();
        if (perPage <= 0) perPage = Math.max(total, 1);
        int pageCount = (total + perPage - 1) / perPage;
        int page = Math.max(1, Math.min(intParam(req, "page", 1), Math.max(pageCount, 1)));

        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) items.add(all.get(i));

        JsonObject meta = new JsonObject();
        meta.addProperty("totalCount", total);
        meta.addProperty("pageCount", pageCount);
        meta.addProperty("currentPage", page);
        meta.addProperty("perPage", perPage);

        JsonObject links = new JsonObject();
        links.add("self", href(link(req, page)));
        if (page < pageCount) links.add(forwardViaPrev ? "prev" : "next", href(link(req, page + 1)));
        if (page > 1) links.add(forwardViaPrev ? "next" : "prev", href(link(req, page - 1)));

        JsonObject out = new JsonObject();
        out.add("items", items);
        out.add("_meta", meta);
        out.add("_links", links);
        return out;
    }

    static JsonObject href(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("href", url);
        return o;
    }

    /** Same URL with every original query parameter kept verbatim and "page" set. */
    private static String link(Req req, int page) {
        StringBuilder q = new StringBuilder();
        for (String pair : req.rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            String key = Req.decode(pair.split("=", 2)[0]);
            if (key.equals("page")) continue;
            q.append(pair).append('&');
        }
        q.append("page=").append(page);
        return req.url(req.path) + "?" + q;
    }

    private static int intParam(Req req, String name, int fallback) {
        try {
            return Integer.parseInt(req.query.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Keeps the items that pass every filters[i] condition of the query. */
    static List<JsonObject> filter(Req req, List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>(items);
        for (int i = 0; req.query.containsKey("filters[" + i + "][field]"); i++) {
            String field = req.query.get("filters[" + i + "][field]");
            String value = req.query.getOrDefault("filters[" + i + "][value]", "");
            String condition = req.query.getOrDefault("filters[" + i + "][condition]", "eq");
            out.removeIf(item -> !passes(valueAt(item, field), value, condition));
        }
        return out;
    }

    private static boolean passes(String actual, String value, String condition) {
        if (actual == null) return false;
        switch (condition) {
            case "like":
                return actual.toLowerCase().contains(value.toLowerCase());
            case "in":
                for (String v : value.split(",")) if (v.trim().equals(actual)) return true;
                return false;
            default:
                return actual.equals(value);
        }
    }

    /** Value at a dotted path ("ad.type"), as text; null when absent or not a plain value. */
    private static String valueAt(JsonObject item, String path) {
        JsonElement e = item;
        for (String key : path.split("\\.")) {
            if (!e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(key);
            if (e == null) return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
