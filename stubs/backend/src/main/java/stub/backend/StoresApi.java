// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Spec §3K/L: stores/{id} (Store, with its user when expanded), the store's ingoing-calls
 * counter, payment-methods and the payment methods a user accepts (users/{id}/payment-methods).
 */
final class StoresApi {
    private final Db db;

    StoresApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "stores/{id}", req -> db.storeJson(owner(req), req, req.expand()));
        r.on("PUT", "stores/{id}/ingoing-calls/increase", this::increaseCalls);
        r.on("GET", "payment-methods", req -> Pages.list(req, Pages.filter(req, CommonApi.copies(db.paymentMethods))));
        r.on("GET", "users/{id}/payment-methods", this::userPaymentMethods);
    }

    /** Someone called the store from the app: one more in the store's ingoing_calls; answers the Store. */
    private Object increaseCalls(Req req) {
        Db.User owner = owner(req);
        JsonObject store = owner.store;
        int calls = store.has("ingoing_calls") ? store.get("ingoing_calls").getAsInt() : 0;
        store.addProperty("ingoing_calls", calls + 1);
        return db.storeJson(owner, req, Set.of());
    }

    /** L<UserPaymentMethod>: join id, date_insert and the PaymentMethod (always embedded). */
    private Object userPaymentMethods(Req req) {
        Db.User u = req.user("id");
        List<JsonObject> out = new ArrayList<>();
        for (Db.UserPayment p : u.payments) {
            JsonObject method = db.paymentMethod(p.code());
            if (method == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("date_insert", p.dateInsert());
            o.add("payment_method", method.deepCopy());
            JsonObject links = new JsonObject();
            links.add("self", Pages.href(req.url("users/" + u.id + "/payment-methods/" + p.code())));
            links.add("payment_method", Pages.href(req.url("payment-methods/" + p.code())));
            o.add("_links", links);
            out.add(o);
        }
        return Pages.list(req, Pages.filter(req, out));
    }

    /** The store account owning the store named by {id}; 404 when unknown. */
    private Db.User owner(Req req) {
        Db.User owner = db.findByStoreId(AdDetailApi.number(req.vars.get("id")));
        if (owner == null) throw ApiError.notFound("Store " + req.vars.get("id"));
        return owner;
    }
}
