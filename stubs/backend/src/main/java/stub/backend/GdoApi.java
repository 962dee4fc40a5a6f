// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Spec §3K, the big-player (Gdo) campaigns: gdo/campaigns/{id} (GdoCampaign, its theme when
 * expanded), its items (L<GdoItem>), one item and its points of sale (L<PDV>), from the seed's
 * "gdo_campaigns". Each campaign, logo, item and point of sale has a plain PNG under media/gdo/.
 */
final class GdoApi {
    private final Db db;

    GdoApi(Db db) {
        this.db = db;
        for (JsonObject c : db.gdoCampaigns) {
            long id = c.get("id").getAsLong();
            db.media.put("gdo/campaign-" + id + ".png", new Db.Media(Db.squarePng(new Color(0xE0, 0x40, 0x20)), "image/png"));
            db.media.put("gdo/logo-" + id + ".png", new Db.Media(Db.squarePng(Color.WHITE), "image/png"));
            for (JsonElement i : c.getAsJsonArray("items")) {
                db.media.put("gdo/item-" + i.getAsJsonObject().get("id").getAsLong() + ".png",
                        new Db.Media(Db.squarePng(Color.getHSBColor(i.getAsJsonObject().get("id").getAsLong() * 0.618f % 1f, 0.5f, 0.8f)), "image/png"));
            }
        }
    }

    void register(Router r) {
        r.on("GET", "gdo/campaigns/{id}", this::campaign);
        r.on("GET", "gdo/campaigns/{id}/items", req -> Pages.list(req, parts(req, "items")));
        r.on("GET", "gdo/campaigns/{id}/items/{item}", this::item);
        r.on("GET", "gdo/campaigns/{id}/pdvs", req -> Pages.list(req, parts(req, "pdvs")));
    }

    /** GdoCampaign: the seed's fields, its pictures and the big player; the theme with expand=theme. */
    private Object campaign(Req req) {
        JsonObject c = find(req);
        return campaignJson(c, req, req.expand().contains("theme"));
    }

    private JsonObject campaignJson(JsonObject c, Req req, boolean withTheme) {
        long id = c.get("id").getAsLong();
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "description", "big_player"}) o.add(k, c.get(k).deepCopy());
        o.add("image_url", Db.imageUrls(req.url("media/gdo/campaign-" + id + ".png")));
        o.add("company_logo_url", Db.imageUrls(req.url("media/gdo/logo-" + id + ".png")));
        if (withTheme) o.add("theme", c.get("theme").deepCopy());
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("gdo/campaigns/" + id)));
        o.add("_links", links);
        return o;
    }

    private Object item(Req req) {
        JsonObject c = find(req);
        for (JsonObject i : parts(req, "items")) {
            if (i.get("id").getAsString().equals(req.vars.get("item"))) return i;
        }
        throw ApiError.notFound("Item " + req.vars.get("item"));
    }

    /** The campaign's items or points of sale, each with its picture, big player and (items) campaign. */
    private List<JsonObject> parts(Req req, String key) {
        JsonObject c = find(req);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.add("image_url", Db.imageUrls(req.url("media/gdo/" + (key.equals("items") ? "item-" + o.get("id").getAsLong() : "campaign-" + c.get("id").getAsLong()) + ".png")));
            o.add("big_player", c.get("big_player").deepCopy());
            if (key.equals("items")) o.add("source_campaign", campaignJson(c, req, false));
            JsonObject links = new JsonObject();
            links.add("self", Pages.href(req.url("gdo/campaigns/" + c.get("id").getAsLong() + "/" + key + "/" + o.get("id").getAsLong())));
            o.add("_links", links);
            out.add(o);
        }
        return out;
    }

    /** The campaign named by {id}; 404 when unknown. */
    private JsonObject find(Req req) {
        for (JsonObject c : db.gdoCampaigns) {
            if (c.get("id").getAsString().equals(req.vars.get("id"))) return c;
        }
        throw ApiError.notFound("Campaign " + req.vars.get("id"));
    }
}
