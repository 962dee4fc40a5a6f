// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's REST backend. Its routes live under {@link #PREFIX} ("/v1/"), on
 * 127.0.0.1 only; the app's BASE_URL is http://127.0.0.1:8089/v1/. State is in memory, seeded
 * from backend-seed.json on the class path, and lost on stop.
 *
 * <p>Seeded ads 1-10 (ads/search: map clusters, explore SearchGroups, one user's ads) lie in
 * Milano (mario), Torino (negozio) and Roma (luigi); ad 4 is closed. Each has a plain PNG at
 * media/ads/{id}.png; ads 1, 5 and 9 have gallery pictures (ImageGallery ids 1-2, 3, 4-5) and
 * ads 1, 2, 4, 5, 9 tags (ids 1-5). Also seeded: luigi follows negozio (follow link 1), payment
 * methods CASH, PAYPAL, BANK_TRANSFER (negozio accepts CASH and PAYPAL, join ids 1-2), report
 * types SPAM, FAKE, OFFENSIVE, FORBIDDEN, gamification target 100 with goals 100-104 and 200.
 *
 * <p>Outside /v1/, without authentication, stand-ins for the third-party calls of spec §4
 * ({@link #THIRD_PARTY}): Google Places at /maps/api/place/autocomplete/json and
 * /maps/api/place/details/json (the seed's "places"), ipstack at /ipstack/check (the caller's
 * address in the seed's "ip_locations": 127.0.0.1 is Europe / IT / region 25), Foursquare's venue
 * search at /foursquare/v2/venues/search (the seed's "venues") and the Facebook Graph under /graph/
 * (the seed's "facebook_users": "me", the pages a user manages, pictures); YouTube's data API,
 * Vimeo's API and Cloudinary's upload at /youtube/, /vimeo/ and /cloudinary/ ({@link VideosApi}).
 *
 * <p>Seeded accounts (username / password / e-mail):
 * <ul>
 *   <li>mario / password1 / mario@example.com — user (account_type 1), id 1; Google identity "google-mario"</li>
 *   <li>negozio / password2 / negozio@example.com — store (account_type 2), id 2, store id 1</li>
 *   <li>luigi / password3 / luigi@example.com — user (account_type 1), id 3; Facebook identity "facebook-luigi"</li>
 * </ul>
 * A provider login sends auth_token; its identity is the JWT "sub" claim, else the token text.
 *
 * <p>Settings: port from system property backend.port, else env BACKEND_PORT, else 8089;
 * version-control mode (NONE, INFO, WARNING, BLOCK) from system property backend.versionMode,
 * default NONE. Start: {@code mvn -q -f stubs/backend/pom.xml compile exec:java}.
 *
 * <p>Tests: {@code BackendServer s = BackendServer.start(0)} (0 = any free port), {@code s.baseUrl()},
 * {@code s.lastRecoveryCode(email)}, {@code s.deviceTokens(userId)}, {@code s.setVersionMode(mode)},
 * {@code s.dropChatAccounts()}, {@code s.setChatAccount(userId, password)}, {@code s.stop()}. Chat accounts and pictures: {@link ChatApi}.
 */
public final class BackendServer {
    public static final String PREFIX = "/v1/";
    /** Path prefixes of the third-party stand-ins (ThirdPartyApi). */
    static final List<String> THIRD_PARTY = List.of("/maps/api/place/", "/ipstack/", "/foursquare/", "/graph/", "/youtube/", "/vimeo/", "/cloudinary/");
    public static final int DEFAULT_PORT = 8089;
    static final String SEED = "/backend-seed.json";

    private final HttpServer http;
    private final Db db;
    private final Router router = new Router();
    private final Router thirdParty = new Router();

    private BackendServer(HttpServer http, Db db) {
        this.http = http;
        this.db = db;
        new UsersApi(db).register(router);
        new CommonApi(db).register(router);
        new AdsApi(db).register(router);
        new AdDetailApi(db).register(router);
        new SocialApi(db).register(router);
        new StoresApi(db).register(router);
        new GamificationApi(db).register(router);
        new DealsApi(db).register(router);
        new AddressesApi(db).register(router);
        new ProfileApi(db).register(router);
        new SchemasApi().register(router);
        new ChatApi(db).register(router);
        new GdoApi(db).register(router);
        new ShowcaseApi(db).register(router);
        new CreditsApi(db).register(router);
        new SellApi(db).register(router);
        new ThirdPartyApi(db).register(thirdParty);
        new ProfileThirdPartyApi(db).register(thirdParty);
        new VideosApi(db).register(router, thirdParty);
        http.createContext("/", this::handle);
    }

    /** Loads the seed data and starts listening on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer server = new BackendServer(http, Db.load(SEED));
            String mode = System.getProperty("backend.versionMode");
            if (mode != null) server.setVersionMode(mode);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. http://127.0.0.1:8089/v1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** The code the last "password forgot" request generated for this e-mail, or null. */
    public String lastRecoveryCode(String email) {
        return db.recoveryCodes.get(email.toLowerCase());
    }

    /** The device_token of each device POST users/{id}/devices registered for this user. */
    public List<String> deviceTokens(long userId) {
        List<String> tokens = new ArrayList<>();
        for (JsonObject d : db.devices) {
            String token = Db.text(d, "device_token");
            if (d.get("rif_user").getAsLong() == userId && token != null) tokens.add(token);
        }
        return tokens;
    }

    /** The data of each FCM push the stand-in sent this user (e.g. cloudinary_ad_video_upload_completed). */
    public List<java.util.Map<String, String>> pushes(long userId) {
        List<java.util.Map<String, String>> out = new ArrayList<>();
        for (JsonObject p : db.pushes) {
            if (p.get("rif_user").getAsLong() != userId) continue;
            java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
            p.getAsJsonObject("data").entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
            out.add(data);
        }
        return out;
    }

    /** Mode returned by GET version/check in Velvetor-Version-Control-Mode. */
    public void setVersionMode(String mode) {
        String m = mode.trim().toUpperCase();
        if (!CommonApi.VERSION_MODES.contains(m)) throw new IllegalArgumentException("version mode must be one of " + CommonApi.VERSION_MODES);
        db.versionMode = m;
    }

    /** Removes every chat account on the XMPP stand-in; each next login creates its user's again. */
    public void dropChatAccounts() {
        ChatApi.dropAccounts();
    }

    /** Creates or resets a chat account, as a login does (e.g. after the chat server lost it). */
    public void setChatAccount(long userId, String password) {
        ChatApi.setAccount(userId, password);
    }

    /** Google Play's answer about the purchase tokens the app reports (POST playstore/orders). */
    public void setPlayPurchases(PlayPurchases play) {
        db.play = play;
    }

    /** Page size of the lists whose request names no "per-page" (20 unless set). */
    public void setDefaultPerPage(int perPage) {
        Pages.defaultPerPage = perPage;
    }

    public static int configuredPort() {
        String p = System.getProperty("backend.port");
        if (p == null || p.isBlank()) p = System.getenv("BACKEND_PORT");
        return p == null || p.isBlank() ? DEFAULT_PORT : Integer.parseInt(p.trim());
    }

    public static void main(String[] args) {
        BackendServer server = start(configuredPort());
        System.out.println("backend stand-in listening on " + server.baseUrl());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req req = null;
        try {
            String path = ex.getRequestURI().getRawPath();
            boolean own = path.startsWith(PREFIX);
            if (!own && THIRD_PARTY.stream().noneMatch(path::startsWith)) throw ApiError.notFound("Route " + path);
            req = new Req(ex, db, path.substring(own ? PREFIX.length() : 1));
            Router.Match m = (own ? router : thirdParty).match(req.method, req.path);
            req.vars = m.vars();
            if (!m.route().open()) req.authenticate();
            Object out = m.route().handler().handle(req);
            reply = out instanceof Reply r ? r : Reply.json(200, (JsonElement) out);
        } catch (ApiError e) {
            reply = Reply.json(e.status, e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject body = new JsonObject();
            body.addProperty("code", ApiError.GENERIC);
            body.addProperty("detail", String.valueOf(e));
            reply = Reply.json(500, body);
        }
        if (req != null && req.caller != null && reply.status < 300) {
            reply.header("Velvetor-User-Account-Type", String.valueOf(req.caller.accountType()));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean noBody = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }
}
