// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Spec §3M: an ad's videos. A store's videos (Video shape) are kept per user and linked to ads:
 * users/me/ads/videos lists the caller's, insert (YouTube/Vimeo) and link add one to an ad of the
 * caller, remove takes it off the ad (it stays among the user's videos). The Cloudinary signature
 * opens a pending upload on the ad (video_pending_uploads) and signs notification_url, timestamp
 * and upload_preset with the account's API secret, as Cloudinary checks it.
 *
 * <p>Outside /v1/ (ThirdPartyApi's way, no token), the outside services of the video jobs:
 * the YouTube Data API's videos.list (youtube/v3/videos: a well-formed 11-character id is a video
 * titled after its id, with a thumbnail served here), Vimeo's API (vimeo/videos/{id}: any numeric
 * id, not live; needs an Authorization header) and Cloudinary's signed upload
 * (cloudinary/v1_1/{cloud}/{resource_type}/upload: checks the signature, keeps the file under
 * media/videos/ and, as Cloudinary does, then POSTs the result to the notification_url). That
 * notification turns the pending upload into the ad's video and sends the owner the
 * cloudinary_ad_video_upload_completed push (recorded in Db.pushes: BackendServer.pushes).
 */
final class VideosApi {
    /** The Cloudinary account's API secret, which the backend and Cloudinary share. */
    static final String CLOUDINARY_SECRET = "stand-in-cloudinary-secret";

    private final Db db;

    VideosApi(Db db) {
        this.db = db;
    }

    void register(Router r, Router thirdParty) {
        r.on("GET", "users/me/ads/videos", this::myVideos);
        r.on("POST", "ads/{id}/videos", this::insert);
        r.on("PUT", "ads/{id}/videos/link", this::link);
        r.on("DELETE", "ads/{id}/videos/{video}", this::remove);
        r.on("POST", "ads/{id}/videos/cloudinary/signature", this::signature);
        r.open("POST", "videos/cloudinary/notification", this::uploadCompleted);
        thirdParty.open("GET", "youtube/v3/videos", this::youtube);
        thirdParty.open("GET", "youtube/vi/{id}/default.png", req -> new Reply(200, Db.squarePng(Color.RED), "image/png"));
        thirdParty.open("GET", "vimeo/videos/{id}", this::vimeo);
        thirdParty.open("POST", "cloudinary/v1_1/{cloud}/{type}/upload", this::cloudinaryUpload);
    }

    static JsonObject videoJson(JsonObject v) {
        JsonObject o = v.deepCopy();
        o.remove("rif_user");
        return o;
    }

    private Object myVideos(Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : db.videos) if (v.get("rif_user").getAsLong() == req.caller.id) out.add(0, videoJson(v));
        return Pages.list(req, out);
    }

    /** A YouTube or Vimeo video (Cloudinary's come through the upload's notification). */
    private Object insert(Req req) {
        Db.Ad ad = ownAd(req);
        String type = req.required("source_type");
        if (!type.equals("YT") && !type.equals("VI")) throw ApiError.field(ApiError.GENERIC, "source_type", "source_type must be YT or VI");
        return Reply.json(201, videoJson(addVideo(ad, type, req.required("source"))));
    }

    private Object link(Req req) {
        Db.Ad ad = ownAd(req);
        JsonObject video = ownVideo(req, AdDetailApi.number(req.required("rif_ad_video")));
        long id = video.get("id").getAsLong();
        if (!ad.videoIds.contains(id)) ad.videoIds.add(id);
        return videoJson(video);
    }

    private Object remove(Req req) {
        Db.Ad ad = ownAd(req);
        if (!ad.videoIds.remove((Long) AdDetailApi.number(req.vars.get("video")))) throw ApiError.notFound("Video " + req.vars.get("video") + " of ad " + ad.id);
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    private Object signature(Req req) {
        Db.Ad ad = ownAd(req);
        String preset = req.required("upload_preset");
        if (!preset.equals("video_upload_v") && !preset.equals("video_upload_h")) throw ApiError.field(ApiError.GENERIC, "upload_preset", "unknown upload_preset");
        String uuid = UUID.randomUUID().toString();
        Map<String, String> signed = new TreeMap<>();
        signed.put("notification_url", req.url("videos/cloudinary/notification?uuid=" + uuid));
        signed.put("timestamp", req.required("timestamp"));
        signed.put("upload_preset", preset);
        JsonObject pending = new JsonObject();
        pending.addProperty("rif_ad", ad.id);
        pending.addProperty("video_pending_upload_uuid", uuid);
        ad.pendingUploads.add(pending);
        JsonObject o = new JsonObject();
        o.addProperty("signature", sign(signed));
        o.addProperty("video_pending_upload_uuid", uuid);
        o.addProperty("notification_url", signed.get("notification_url"));
        return o;
    }

    /** Cloudinary's notification: the pending upload named by uuid becomes the ad's video. */
    private Object uploadCompleted(Req req) {
        String uuid = req.query.get("uuid");
        for (Db.Ad ad : db.ads.values()) {
            JsonObject pending = null;
            for (JsonObject p : ad.pendingUploads) if (p.get("video_pending_upload_uuid").getAsString().equals(uuid)) pending = p;
            if (pending == null) continue;
            ad.pendingUploads.remove(pending);
            addVideo(ad, "CL", req.required("secure_url"));
            JsonObject target = new JsonObject();
            target.addProperty("rif_ad", String.valueOf(ad.id));
            target.addProperty("video_pending_upload_uuid", uuid);
            JsonObject data = new JsonObject();
            data.addProperty("title", "Velvetor");
            data.addProperty("body", "Your video is ready");
            data.addProperty("category", "cloudinary_ad_video_upload_completed");
            data.addProperty("target", target.toString());
            JsonObject push = new JsonObject();
            push.addProperty("rif_user", ad.ownerId);
            push.add("data", data);
            db.pushes.add(push);
            return new JsonObject();
        }
        throw ApiError.notFound("Pending upload " + uuid);
    }

    private JsonObject addVideo(Db.Ad ad, String type, String source) {
        JsonObject v = new JsonObject();
        v.addProperty("id", db.newId());
        v.addProperty("source_type", type);
        v.addProperty("source", source);
        v.addProperty("date_insert", Db.now());
        v.addProperty("rif_user", ad.ownerId);
        db.videos.add(v);
        ad.videoIds.add(v.get("id").getAsLong());
        return v;
    }

    private Db.Ad ownAd(Req req) {
        Db.Ad ad = db.ads.get(AdDetailApi.number(req.vars.get("id")));
        if (ad == null) throw ApiError.notFound("Ad " + req.vars.get("id"));
        if (ad.ownerId != req.caller.id) throw ApiError.of(403, ApiError.GENERIC, "Not your ad");
        return ad;
    }

    private JsonObject ownVideo(Req req, long id) {
        for (JsonObject v : db.videos) {
            if (v.get("id").getAsLong() == id && v.get("rif_user").getAsLong() == req.caller.id) return v;
        }
        throw ApiError.notFound("Video " + id);
    }

    /** Cloudinary's signature: SHA-1 hex of the sorted "key=value" pairs joined by '&', then the secret. */
    static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((sb + CLOUDINARY_SECRET).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- outside services ----

    /** videos.list(part=snippet, id, key): one item for a well-formed id, none otherwise. */
    private Object youtube(Req req) {
        if (req.query.getOrDefault("key", "").isEmpty()) return Reply.json(400, error("Required parameter: key"));
        JsonArray items = new JsonArray();
        String id = req.query.getOrDefault("id", "");
        if (id.matches("[A-Za-z0-9_-]{11}")) {
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", "http://" + req.host() + "/youtube/vi/" + id + "/default.png");
            thumb.addProperty("width", 120);
            thumb.addProperty("height", 90);
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumb);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", "YouTube video " + id);
            snippet.add("thumbnails", thumbnails);
            snippet.addProperty("liveBroadcastContent", "none");
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#video");
            item.addProperty("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#videoListResponse");
        o.add("items", items);
        return o;
    }

    /** GET videos/{id}: any numeric id is a (not live) video; an Authorization header is required. */
    private Object vimeo(Req req) {
        if (req.header("Authorization") == null) return Reply.json(401, error("You must provide a valid authenticated access token."));
        String id = req.vars.get("id");
        if (!id.matches("\\d+")) return Reply.json(404, error("The requested video couldn't be found."));
        JsonObject live = new JsonObject();
        live.addProperty("streaming", false);
        live.addProperty("archived", false);
        JsonObject badges = new JsonObject();
        badges.add("live", live);
        JsonObject embed = new JsonObject();
        embed.add("badges", badges);
        JsonObject o = new JsonObject();
        o.addProperty("uri", "/videos/" + id);
        o.addProperty("name", "Vimeo video " + id);
        o.add("embed", embed);
        return o;
    }

    /** The signed upload: 401 on a wrong signature; the file is kept and the notification posted. */
    private Object cloudinaryUpload(Req req) {
        Req.Upload file = req.files.get("file");
        Map<String, String> signed = new TreeMap<>(req.body);
        for (String k : new String[]{"file", "cloud_name", "resource_type", "api_key", "signature"}) signed.remove(k);
        if (file == null || !sign(signed).equals(req.body.get("signature"))) return Reply.json(401, error("Invalid Signature"));
        String publicId = UUID.randomUUID().toString().replace("-", "");
        String path = "videos/" + publicId + ".mp4";
        db.media.put(path, new Db.Media(file.bytes(), "video/mp4"));
        JsonObject o = new JsonObject();
        o.addProperty("public_id", publicId);
        o.addProperty("resource_type", req.vars.get("type"));
        o.addProperty("format", "mp4");
        o.addProperty("bytes", file.bytes().length);
        o.addProperty("secure_url", req.url("media/" + path));
        o.addProperty("url", req.url("media/" + path));
        String notify = req.body.get("notification_url");
        if (notify != null) {
            new Thread(() -> {
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(notify))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString("secure_url=" + o.get("secure_url").getAsString())).build(),
                            HttpResponse.BodyHandlers.discarding());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }
}
