// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLConnection;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/** Spec §3A: sign-up, login (own and Google/Facebook), logout, passwords, e-mail, profile, devices, user search. */
final class UsersApi {
    /** The sign-up forms' rule (SignUpFragment / ThirdPartLoginFragment USERNAME_REGEX). */
    private static final String USERNAME_REGEX = "^[a-zA-Z0-9_.\\\\-]+$";
    private static final String EMAIL_REGEX = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    /** Body fields PUT users/{me} may change: EditProfileFragment's user map, plus lat/lng. */
    private static final String[] EDITABLE = {"name", "surname", "address", "check_in", "profile_status",
            "city", "country_code", "gender", "date_of_birth", "place_of_birth", "delivery_info", "lat", "lng"};
    /** Profile fields sign-up stores as sent (Client.signup). */
    private static final String[] SIGNUP_FIELDS = {"date_of_birth", "country_code", "gender",
            "default_country", "default_language", "default_currency", "default_timezone"};

    private final Db db;
    private final SecureRandom random = new SecureRandom();
    private int uploads;

    UsersApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.open("POST", "users/check", this::check);
        r.open("POST", "users", this::signup);
        r.open("POST", "users/login", this::login);
        r.open("POST", "auth-providers/{provider}/login", this::providerLogin);
        r.open("PUT", "users/password/forgot", this::recoverPassword);
        r.open("PUT", "users/password/replace", this::replacePassword);
        r.on("GET", "users/logout", this::logout);
        r.on("PUT", "users/{id}/change-password", this::changePassword);
        r.on("PUT", "users/{id}/replace-email", this::changeEmail);
        r.on("GET", "users/search", this::search);
        r.on("GET", "users/{id}", this::getUser);
        r.on("PUT", "users/{id}", this::updateUser);
        r.on("POST", "users/{id}/devices", this::addDevice);
    }

    // ---- sign-up ----

    private Object check(Req req) {
        checkUsername(req.required("username"));
        checkEmail(req.required("e_mail"), null);
        return result(true);
    }

    private Object signup(Req req) {
        String username = req.required("username");
        String email = req.required("e_mail");
        String password = req.required("password");
        checkUsername(username);
        checkEmail(email, null);
        checkPassword("password", password);
        JsonObject profile = newProfile(username, email);
        for (String k : SIGNUP_FIELDS) {
            String v = req.param(k);
            if (v != null) profile.addProperty(k, v);
        }
        checkProfile(profile);
        Db.User u = db.addUser(db.newId(), profile, password);
        return Reply.json(201, db.userJson(u, req, Set.of()));
    }

    // ---- login / logout ----

    private Object login(Req req) {
        Db.User u = db.findUser(req.param("username"));
        if (u == null || !u.password.equals(req.param("password"))) {
            throw ApiError.of(401, ApiError.WRONG_CREDENTIALS, "Wrong username or password");
        }
        return authReply(u, null);
    }

    /**
     * The provider token stands for a provider account: its identity is the JWT "sub" claim when
     * the token is a JWT (Google ID tokens), otherwise the token text. A linked identity logs in.
     * An unknown one without username+password gives 404 + PROVIDER_USER_UNKNOWN, the signal for
     * the app's "new user" step (ThirdPartLoginFragment), which then sends username, password and
     * default_* to register and link a new user.
     */
    private Object providerLogin(Req req) {
        String provider = req.vars.get("provider");
        if (!provider.equals("google") && !provider.equals("facebook")) throw ApiError.notFound("Provider " + provider);
        String token = req.param("auth_token");
        if (token == null || token.isEmpty()) token = req.param("auth_code");
        if (token == null || token.isEmpty()) throw ApiError.field(ApiError.GENERIC, "auth_token", "auth_token is required");
        JsonObject claims = jwtClaims(token);
        String identity = claims != null && claims.has("sub") ? claims.get("sub").getAsString() : token;
        String key = provider + ":" + identity;

        Long linked = db.providerLinks.get(key);
        if (linked != null && db.users.containsKey(linked)) return authReply(db.users.get(linked), provider);

        String username = req.param("username");
        String password = req.param("password");
        if (username == null || password == null) {
            throw ApiError.of(404, ApiError.PROVIDER_USER_UNKNOWN, "No user for this " + provider + " account yet: send username and password to register");
        }
        checkUsername(username);
        checkPassword("password", password);
        String email = claims != null && claims.has("email") ? claims.get("email").getAsString() : null;
        if (email != null && db.findByEmail(email) != null) email = null;
        JsonObject profile = newProfile(username, email);
        for (String k : SIGNUP_FIELDS) {
            String v = req.param(k);
            if (v != null) profile.addProperty(k, v);
        }
        Db.User u = db.addUser(db.newId(), profile, password);
        db.providerLinks.put(key, u.id);
        return authReply(u, provider);
    }

    private Object logout(Req req) {
        db.sessions.remove(req.token);
        return result(true);
    }

    private Reply authReply(Db.User u, String provider) {
        String token = newToken();
        db.sessions.put(token, new Db.Session(u.id, provider));
        ChatApi.setAccount(u.id, token);   // the app signs in to the chat with its id and this token
        JsonObject o = new JsonObject();   // parsed in this order by network/AuthenticationData
        o.addProperty("access_token", token);
        o.addProperty("account_type", u.accountType());
        o.addProperty("user_id", u.id);
        return Reply.json(200, o).header("Velvetor-User-Account-Type", String.valueOf(u.accountType()));
    }

    // ---- passwords and e-mail ----

    /** The app sends the e-mail under "username". The code is printed and kept for tests. */
    private Object recoverPassword(Req req) {
        Db.User u = db.findUser(req.required("username"));
        if (u == null || u.email() == null) throw ApiError.of(404, ApiError.EMAIL_UNKNOWN, "No account with this e-mail");
        String code = String.format("%06d", random.nextInt(1_000_000));
        db.recoveryCodes.put(u.email().toLowerCase(), code);
        System.out.println("password recovery code for " + u.email() + ": " + code);
        return result(true);
    }

    private Object replacePassword(Req req) {
        Db.User u = db.findUser(req.required("username"));
        if (u == null || u.email() == null) throw ApiError.of(404, ApiError.EMAIL_UNKNOWN, "No account with this e-mail");
        String expected = db.recoveryCodes.get(u.email().toLowerCase());
        if (expected == null || !expected.equals(req.param("code"))) {
            throw ApiError.field(ApiError.RECOVERY_CODE_INVALID, "code", "Wrong or expired code");
        }
        String password = req.required("new_password");
        checkPassword("new_password", password);
        u.password = password;
        db.recoveryCodes.remove(u.email().toLowerCase());
        return result(true);
    }

    /**
     * A provider login stores an empty account password, so the app hides the old-password field
     * and sends it empty: that is accepted only on a session that came from a provider.
     */
    private Object changePassword(Req req) {
        Db.User u = req.self("id");
        String old = req.param("old_password");
        String password = req.required("new_password");
        boolean oldSkipped = req.session.provider() != null && (old == null || old.isEmpty());
        if (!oldSkipped && !u.password.equals(old)) {
            throw ApiError.field(ApiError.WRONG_CREDENTIALS, "old_password", "Wrong password");
        }
        if (!password.equals(req.param("confirm_new_password"))) {
            throw ApiError.field(ApiError.PASSWORDS_DIFFER, "confirm_new_password", "Passwords differ");
        }
        checkPassword("new_password", password);
        u.password = password;
        return result(true);
    }

    private Object changeEmail(Req req) {
        Db.User u = req.self("id");
        String email = req.required("e_mail");
        checkEmail(email, u);
        u.profile.addProperty("e_mail", email);
        return db.userJson(u, req, req.expand());
    }

    // ---- profile ----

    private Object getUser(Req req) {
        return db.userJson(req.user("id"), req, req.expand());
    }

    /**
     * Users whose username, name, surname or store_name contains text, case-insensitive (the app
     * sends text unencoded); none for a blank text.
     */
    private Object search(Req req) {
        String text = req.query.getOrDefault("text", "").trim().toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        if (text.isEmpty()) return Pages.list(req, out);
        for (Db.User u : db.users.values()) {
            String[] names = {u.username(), Db.text(u.profile, "name"), Db.text(u.profile, "surname"),
                    u.store == null ? null : Db.text(u.store, "store_name")};
            for (String n : names) {
                if (n != null && n.toLowerCase().contains(text)) {
                    out.add(db.userJson(u, req, req.expand()));
                    break;
                }
            }
        }
        return Pages.list(req, out);
    }

    /** Form body (lat, lng from updateMyPosition) or multipart (profile edit, optional avatar_file). */
    private Object updateUser(Req req) {
        Db.User u = req.self("id");
        JsonObject changed = new JsonObject();
        for (String k : EDITABLE) {
            String v = req.param(k);
            if (v == null) continue;
            if (k.equals("lat") || k.equals("lng")) {
                try {
                    changed.addProperty(k, Double.parseDouble(v));
                } catch (NumberFormatException e) {
                    throw ApiError.field(ApiError.GENERIC, k, k + " must be a number");
                }
            } else {
                changed.addProperty(k, v.isEmpty() ? null : v);
            }
        }
        checkProfile(changed);
        for (String k : changed.keySet()) u.profile.add(k, changed.get(k));
        if (changed.has("profile_status")) u.profile.addProperty("profile_status_date", Db.now());

        Req.Upload avatar = req.files.get("avatar_file");
        if (avatar != null) {
            String ext = avatar.filename().contains(".") ? avatar.filename().substring(avatar.filename().lastIndexOf('.')) : "";
            String path = "avatars/" + u.id + "-" + (++uploads) + ext;
            db.media.put(path, new Db.Media(avatar.bytes(), contentType(avatar)));
            u.avatarPath = path;
        }
        return db.userJson(u, req, req.expand());
    }

    /** One record per device_uid and user; a repeated registration updates it. */
    private Object addDevice(Req req) {
        Db.User u = req.self("id");
        String uid = req.required("device_uid");
        JsonObject device = null;
        int status = 200;
        for (JsonObject d : db.devices) {
            if (d.get("rif_user").getAsLong() == u.id && uid.equals(Db.text(d, "device_uid"))) device = d;
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", db.newId());
            device.addProperty("rif_user", u.id);
            device.addProperty("date_insert", Db.now());
            db.devices.add(device);
            status = 201;
        }
        for (String k : new String[]{"device_os", "device_os_version", "device_uid", "device_token",
                "client_version", "device_model", "environment"}) {
            device.addProperty(k, req.param(k));
        }
        device.addProperty("date_update", Db.now());
        return Reply.json(status, device);
    }

    // ---- checks and helpers ----

    private void checkUsername(String username) {
        if (!username.matches(USERNAME_REGEX)) throw ApiError.field(ApiError.USERNAME_INVALID, "username", "Invalid username");
        if (db.findByUsername(username) != null) throw ApiError.field(ApiError.USERNAME_TAKEN, "username", "Username already taken");
    }

    private void checkEmail(String email, Db.User owner) {
        if (!email.matches(EMAIL_REGEX)) throw ApiError.field(ApiError.EMAIL_INVALID, "e_mail", "Invalid e-mail");
        Db.User other = db.findByEmail(email);
        if (other != null && other != owner) throw ApiError.field(ApiError.EMAIL_TAKEN, "e_mail", "E-mail already registered");
    }

    /** Same rule as FormatUtils.validatePassword: at least 8 characters. */
    private static void checkPassword(String field, String password) {
        if (password.length() < 8) throw ApiError.field(ApiError.GENERIC, field, "Password must be at least 8 characters");
    }

    /** Values the app's User parser would choke on: gender other than M/F/N, bad dates. */
    private static void checkProfile(JsonObject p) {
        String gender = Db.text(p, "gender");
        if (gender != null && !gender.matches("[MFN]")) throw ApiError.field(ApiError.GENERIC, "gender", "gender must be M, F or N");
        String birth = Db.text(p, "date_of_birth");
        if (birth != null) {
            try {
                LocalDate.parse(birth);
            } catch (DateTimeParseException e) {
                throw ApiError.field(ApiError.GENERIC, "date_of_birth", "date_of_birth must be yyyy-MM-dd");
            }
        }
    }

    private static JsonObject newProfile(String username, String email) {
        JsonObject p = new JsonObject();
        p.addProperty("username", username);
        p.addProperty("e_mail", email);
        p.addProperty("account_type", 1);
        p.addProperty("position_type", 0);
        p.addProperty("register_date", Db.now());
        p.addProperty("feedback_positive", 0);
        p.addProperty("feedback_negative", 0);
        return p;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonObject jwtClaims(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            JsonElement e = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException notJwt) {
            return null;
        }
    }

    /** From the file's magic bytes, else the part's type, else the file name. */
    private static String contentType(Req.Upload f) {
        String t = null;
        try {
            t = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(f.bytes()));
        } catch (IOException ignored) {
            // unknown
        }
        if (t == null) t = f.contentType();
        if (t == null) t = URLConnection.guessContentTypeFromName(f.filename());
        return t != null ? t : "application/octet-stream";
    }

    static JsonObject result(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", value);
        return o;
    }
}
