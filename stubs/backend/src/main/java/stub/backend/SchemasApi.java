// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The ad's JSON schema (schemas/ad.json), the schemas it $refs (schemas/common.json) and the
 * texts for their keys and values (schemas/i18n), without a token. They are data files under
 * schemas/ in the resources; a name without ".json" names the file with it.
 */
final class SchemasApi {

    void register(Router r) {
        r.open("GET", "schemas/{file}", this::file);
    }

    private Object file(Req req) {
        String name = req.vars.get("file");
        String resource = "/schemas/" + (name.endsWith(".json") ? name : name + ".json");
        try (InputStream in = SchemasApi.class.getResourceAsStream(resource)) {
            if (in == null) throw ApiError.notFound("Schema " + name);
            return new Reply(200, in.readAllBytes(), "application/json; charset=UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
