// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

/**
 * Spec §3I and §4: POST chat/images keeps a chat picture under media/chat/ (chat/media-urls points
 * there), and media/{file} serves the avatars the chat vCards name; and the chat accounts on the XMPP server stand-in (ejabberd, stubs/ejabberd): each login
 * sets the user's account, named by the user id, to the session token, which the app signs in to
 * the chat with. ejabberd's admin HTTP API is at the setting ejabberd.api (system property, else
 * env EJABBERD_API), default http://127.0.0.1:5280/api/; without it logins still work, chat not.
 */
final class ChatApi {
    private static final String DOMAIN = "localhost";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    private final Db db;

    ChatApi(Db db) {
        this.db = db;
    }

    void register(Router r) {
        r.on("POST", "chat/images", this::uploadImage);
        r.open("GET", "media/{file}", this::avatar);
    }

    /**
     * A chat vCard names its avatar by the file name only (XTChatVCard), which the app looks up
     * right under the others base of chat/media-urls (media/): the avatars are served there too.
     */
    private Object avatar(Req req) {
        Db.Media m = db.media.get("avatars/" + req.vars.get("file"));
        if (m == null) throw ApiError.notFound("File");
        return new Reply(200, m.bytes(), m.contentType());
    }

    /** Multipart image_file; answers the stored file's name as src. */
    private Object uploadImage(Req req) {
        Req.Upload image = req.files.get("image_file");
        if (image == null) throw ApiError.field(ApiError.GENERIC, "image_file", "image_file is required");
        String type = null;
        try {
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image.bytes()));
        } catch (IOException unknown) {
            // from the name below
        }
        if (type == null) type = URLConnection.guessContentTypeFromName(image.filename());
        String name = UUID.randomUUID() + (type != null && type.endsWith("png") ? ".png" : ".jpg");
        db.media.put("chat/" + name, new Db.Media(image.bytes(), type != null ? type : "image/jpeg"));
        JsonObject o = new JsonObject();
        o.addProperty("src", name);
        return Reply.json(201, o);
    }

    /** Creates the chat account userId@localhost, or gives an existing one this password. */
    static void setAccount(long userId, String password) {
        JsonObject args = new JsonObject();
        args.addProperty("user", String.valueOf(userId));
        args.addProperty("host", DOMAIN);
        args.addProperty("password", password);
        try {
            if (call("register", args).statusCode() == 409) {
                args.add("newpass", args.remove("password"));
                call("change_password", args);
            }
        } catch (IOException e) {
            System.out.println("no chat account for user " + userId + ": ejabberd API unreachable (" + e + ")");
        }
    }

    /** Removes every chat account with all it holds (roster, archive, lists, vCard). */
    static void dropAccounts() {
        try {
            JsonObject host = new JsonObject();
            host.addProperty("host", DOMAIN);
            JsonArray users = JsonParser.parseString(call("registered_users", host).body()).getAsJsonArray();
            for (var user : users) {
                JsonObject args = host.deepCopy();
                args.addProperty("user", user.getAsString());
                call("unregister", args);
            }
        } catch (IOException e) {
            System.out.println("chat accounts not dropped: ejabberd API unreachable (" + e + ")");
        }
    }

    private static HttpResponse<String> call(String command, JsonObject args) throws IOException {
        String api = System.getProperty("ejabberd.api", System.getenv().getOrDefault("EJABBERD_API", "http://127.0.0.1:5280/api/"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + command))
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(args.toString())).build();
        try {
            return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
