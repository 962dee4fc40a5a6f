// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Spec §3E/F/I: favourite ads (users/{me}/ads/favorites), follows (users/{id}/followed,
 * users/{id}/followers) and bans (users/{me}/banned). Writes act for the caller ({me} = "me" or
 * the caller's id; 403 for another user); a repeated POST answers the existing link with 200, a
 * new one 201; DELETE answers 204 and 404 when there is nothing to remove. Lists are newest first.
 */
final class SocialApi {
    private final Db db;

    SocialApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("POST", "users/{id}/ads/favorites", this::addFavorite);
        r.on("DELETE", "users/{id}/ads/favorites/{favoriteId}", this::removeFavorite);
        r.on("GET", "users/{id}/ads/favorites", this::favorites);
        r.on("POST", "users/{id}/followed", this::follow);
        r.on("DELETE", "users/{id}/followed/{linkId}", this::unfollow);
        r.on("GET", "users/{id}/followed", req -> follows(req, true));
        r.on("GET", "users/{id}/followers", req -> follows(req, false));
        r.on("POST", "users/{id}/banned", this::ban);
        r.on("DELETE", "users/{id}/banned/{userId}", this::unban);
        r.on("GET", "users/{id}/banned", this::bans);
    }

    // ---- favourites ----

    /** rif_ad must name a published ad (404 otherwise); answers the FavoriteLink. */
    private Object addFavorite(Req req) {
        Db.User me = req.self("id");
        Db.Ad ad = db.ads.get(AdDetailApi.number(req.required("rif_ad")));
        if (ad == null || !ad.published()) throw ApiError.notFound("Ad " + req.param("rif_ad"));
        Db.Favorite f = db.favorite(me.id, ad.id);
        int status = 200;
        if (f == null) {
            f = new Db.Favorite(db.newId(), me.id, ad.id, Db.now());
            db.favorites.add(f);
            status = 201;
        }
        return Reply.json(status, Db.favoriteLink(f, req));
    }

    /** By the favourite link's id, as both of the app's callers send it (AdFavoriteClickListener, FavoriteListRecyclerAdapter). */
    private Object removeFavorite(Req req) {
        Db.User me = req.self("id");
        long id = AdDetailApi.number(req.vars.get("favoriteId"));
        Db.Favorite f = db.favorites.stream().filter(x -> x.id() == id && x.userId() == me.id).findFirst().orElse(null);
        if (f == null) throw ApiError.notFound("Favorite");
        db.favorites.remove(f);
        return noContent();
    }

    /**
     * The caller's favourites of published ads: FavoriteLink plus "ad" (an Ad, itself carrying
     * "favorite"), so filters on ad.type work.
     */
    private Object favorites(Req req) {
        Db.User me = req.self("id");
        Set<String> adExpand = Db.nested(req.expand(), "ad");
        List<JsonObject> out = new ArrayList<>();
        for (int i = db.favorites.size() - 1; i >= 0; i--) {
            Db.Favorite f = db.favorites.get(i);
            Db.Ad ad = db.ads.get(f.adId());
            if (f.userId() != me.id || ad == null || !ad.published()) continue;
            JsonObject o = Db.favoriteLink(f, req);
            o.add("ad", db.adJson(ad, req, adExpand));
            out.add(o);
        }
        return Pages.list(req, Pages.filter(req, out));
    }

    // ---- follows ----

    /** The caller follows rif_user_followed (rif_user_follower is the caller anyway); answers FollowLinkSimple. */
    private Object follow(Req req) {
        Db.User me = req.self("id");
        Db.User other = otherUser(req, me, "rif_user_followed");
        Db.Follow f = db.follow(me.id, other.id);
        int status = 200;
        if (f == null) {
            f = new Db.Follow(db.newId(), me.id, other.id, Db.now());
            db.follows.add(f);
            status = 201;
        }
        return Reply.json(status, Db.followLinkSimple(f));
    }

    /** By link id (the "followed" FollowLinkSimple of the followed user's JSON). */
    private Object unfollow(Req req) {
        Db.User me = req.self("id");
        long linkId = AdDetailApi.number(req.vars.get("linkId"));
        Db.Follow f = db.follows.stream().filter(x -> x.id() == linkId && x.followerId() == me.id).findFirst().orElse(null);
        if (f == null) throw ApiError.notFound("Follow link " + linkId);
        db.follows.remove(f);
        return noContent();
    }

    /**
     * L<FollowLink> of any user: whom they follow (followed) or who follows them (followers),
     * both users embedded (expand "followed.store" / "follower.store" adds their stores), so
     * filters on followed.username / follower.username work.
     */
    private Object follows(Req req, boolean followed) {
        Db.User u = req.user("id");
        List<JsonObject> out = new ArrayList<>();
        for (int i = db.follows.size() - 1; i >= 0; i--) {
            Db.Follow f = db.follows.get(i);
            if ((followed ? f.followerId() : f.followedId()) == u.id) out.add(db.followLink(f, req, req.expand()));
        }
        return Pages.list(req, Pages.filter(req, out));
    }

    // ---- bans ----

    private Object ban(Req req) {
        Db.User me = req.self("id");
        Db.User other = otherUser(req, me, "rif_banned_user");
        Db.Ban b = db.ban(me.id, other.id);
        int status = 200;
        if (b == null) {
            b = new Db.Ban(db.newId(), me.id, other.id, Db.now());
            db.bans.add(b);
            status = 201;
        }
        return Reply.json(status, banJson(b, req));
    }

    /** By the banned user's id. */
    private Object unban(Req req) {
        Db.User me = req.self("id");
        Db.Ban b = db.ban(me.id, AdDetailApi.number(req.vars.get("userId")));
        if (b == null) throw ApiError.notFound("Ban");
        db.bans.remove(b);
        return noContent();
    }

    /** L<BannedUser>; "bannedUser" carries just id, username and avatar (what fields asks for). */
    private Object bans(Req req) {
        Db.User me = req.self("id");
        List<JsonObject> out = new ArrayList<>();
        for (int i = db.bans.size() - 1; i >= 0; i--) {
            Db.Ban b = db.bans.get(i);
            if (b.userId() == me.id && db.users.containsKey(b.bannedId())) out.add(banJson(b, req));
        }
        return Pages.list(req, out);
    }

    private JsonObject banJson(Db.Ban b, Req req) {
        JsonObject user = db.userJson(db.users.get(b.bannedId()), req, Set.of());
        JsonObject banned = new JsonObject();
        for (String k : new String[]{"id", "username", "avatar"}) banned.add(k, user.get(k));
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id());
        o.addProperty("date_insert", b.dateInsert());
        o.add("bannedUser", banned);
        JsonObject links = new JsonObject();
        links.add("self", Pages.href(req.url("users/" + b.userId() + "/banned/" + b.bannedId())));
        o.add("_links", links);
        return o;
    }

    // ---- helpers ----

    /** The user a body field names: 404 when unknown, 422 when it is the caller. */
    private Db.User otherUser(Req req, Db.User me, String field) {
        Db.User other = db.users.get(AdDetailApi.number(req.required(field)));
        if (other == null) throw ApiError.notFound("User " + req.param(field));
        if (other == me) throw ApiError.field(ApiError.GENERIC, field, "Not possible on yourself");
        return other;
    }

    private static Reply noContent() {
        return new Reply(204, new byte[0], "application/json; charset=UTF-8");
    }
}
