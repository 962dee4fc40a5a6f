// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Spec §3L: a user's delivery addresses (Address shape), listed, read, added, changed and
 * removed by their owner only. fullname, line_1, city, postal_code and country_code are required
 * (422 with detail[0].message, which FormAddressFragment shows).
 */
final class AddressesApi {
    static final String[] KEYS = {"fullname", "line_1", "line_2", "city", "region", "country_code",
            "postal_code", "additional_info", "phone_number"};
    static final String[] REQUIRED = {"fullname", "line_1", "city", "postal_code", "country_code"};

    private final Db db;

    AddressesApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "users/{user}/addresses", this::list);
        r.on("GET", "users/{user}/addresses/{id}", req -> address(req).deepCopy());
        r.on("POST", "users/{user}/addresses", this::add);
        r.on("PUT", "users/{user}/addresses/{id}", this::update);
        r.on("DELETE", "users/{user}/addresses/{id}", this::delete);
    }

    private Object list(Req req) {
        Db.User me = req.self("user");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : db.addresses) if (a.get("rif_user").getAsLong() == me.id) out.add(a.deepCopy());
        return Pages.list(req, out);
    }

    private Object add(Req req) {
        Db.User me = req.self("user");
        JsonObject a = new JsonObject();
        a.addProperty("id", db.newId());
        a.addProperty("rif_user", me.id);
        for (String k : KEYS) a.addProperty(k, blankToNull(req.param(k)));
        check(a);
        db.addresses.add(a);
        return Reply.json(201, a.deepCopy());
    }

    /** Only the keys the body names change; the result must still hold the required ones. */
    private Object update(Req req) {
        JsonObject a = address(req);
        JsonObject changed = a.deepCopy();
        for (String k : KEYS) if (req.body.containsKey(k)) changed.addProperty(k, blankToNull(req.param(k)));
        check(changed);
        for (String k : KEYS) a.add(k, changed.get(k));
        return a.deepCopy();
    }

    private Object delete(Req req) {
        db.addresses.remove(address(req));
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /** The caller's address named by {id}; 404 for an unknown one or someone else's. */
    private JsonObject address(Req req) {
        Db.User me = req.self("user");
        JsonObject a = db.address(AdDetailApi.number(req.vars.get("id")));
        if (a == null || a.get("rif_user").getAsLong() != me.id) throw ApiError.notFound("Address " + req.vars.get("id"));
        return a;
    }

    private static void check(JsonObject a) {
        for (String k : REQUIRED) if (Db.text(a, k) == null) throw ApiError.field(ApiError.GENERIC, k, k + " is required");
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
