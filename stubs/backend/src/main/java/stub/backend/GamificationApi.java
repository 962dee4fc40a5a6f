// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Spec §3J: GET gamification/targets/{id}[?expand=goals][&rif_user=id] — a seeded target whose
 * goals' "achieved" is computed from the state for rif_user (default the caller); the target is
 * achieved when all its goals are.
 */
final class GamificationApi {
    private final Db db;

    GamificationApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("GET", "gamification/targets/{id}", this::target);
    }

    private Object target(Req req) {
        JsonObject target = null;
        for (JsonObject t : db.targets) if (t.get("code").getAsLong() == AdDetailApi.number(req.vars.get("id"))) target = t;
        if (target == null) throw ApiError.notFound("Target " + req.vars.get("id"));
        Db.User u = req.caller;
        String rifUser = req.query.get("rif_user");
        if (rifUser != null) {
            u = db.users.get(AdDetailApi.number(rifUser));
            if (u == null) throw ApiError.notFound("User " + rifUser);
        }
        JsonArray goals = new JsonArray();
        boolean all = true;
        for (JsonElement e : target.getAsJsonArray("goals")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            boolean achieved = achieved(g.get("code").getAsInt(), u);
            g.addProperty("achieved", achieved);
            goals.add(g);
            all &= achieved;
        }
        JsonObject o = new JsonObject();
        o.add("code", target.get("code"));
        o.add("name", target.get("name"));
        o.add("description", target.get("description"));
        o.addProperty("achieved", all);
        if (req.expand().contains("goals")) o.add("goals", goals);
        return o;
    }

    /**
     * 100 has an e-mail, 101 follows someone, 102 has at least 10 followers, 103 has received
     * feedback, 104 has left a feedback in a closed deal, 200 has an ad.
     */
    private boolean achieved(int goal, Db.User u) {
        switch (goal) {
            case 100:
                return u.email() != null;
            case 101:
                return db.follows.stream().anyMatch(f -> f.followerId() == u.id);
            case 102:
                return db.follows.stream().filter(f -> f.followedId() == u.id).count() >= 10;
            case 103:
                return count(u, "feedback_positive") + count(u, "feedback_negative") > 0;
            case 104:
                for (JsonObject d : db.closedDeals) {
                    for (JsonElement f : d.getAsJsonArray("feedbacks")) {
                        if (f.getAsJsonObject().get("sender").getAsLong() == u.id) return true;
                    }
                }
                return false;
            case 200:
                return db.ads.values().stream().anyMatch(a -> a.ownerId == u.id);
            default:
                return false;
        }
    }

    private static long count(Db.User u, String key) {
        JsonElement e = u.profile.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }
}
