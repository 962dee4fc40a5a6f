// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * An error answer: HTTP status plus the body {"code": int, "detail": text | [{"field","message"}]}.
 * The app crashes on a code that network/ErrorMatcher.java does not list, so only listed codes
 * are used here. Which listed code means what is visible in the client only for some of them.
 */
final class ApiError extends RuntimeException {
    // Meaning visible in the client code:
    static final int GENERIC = 0;                 // ErrorMatcher: generic message
    static final int USERNAME_TAKEN = 1001;       // SignUpFragment / ThirdPartLoginFragment: under the username field
    static final int EMAIL_TAKEN = 1002;          // SignUpFragment: under the e-mail field (1004 is the format one)
    static final int USERNAME_INVALID = 1003;     // forms show code_1003 when the username fails the regex
    static final int EMAIL_INVALID = 1004;        // forms show code_1004 for a malformed e-mail
    static final int PASSWORDS_DIFFER = 1010;     // forms show code_1010 when the confirmation differs
    static final int RECOVERY_CODE_INVALID = 5002;// ReplacePasswordFragment shows code_5002 on the code field
    // Meaning chosen here (the client has no hint; all are in ErrorMatcher's list):
    static final int WRONG_CREDENTIALS = 1005;    // login / change-password with a wrong password
    static final int PROVIDER_USER_UNKNOWN = 1009;// auth-providers login for a provider account with no user yet
    static final int EMAIL_UNKNOWN = 5001;        // password recovery for an unknown e-mail

    final int status;
    final int code;
    final String field;

    ApiError(int status, int code, String field, String message) {
        super(message);
        this.status = status;
        this.code = code;
        this.field = field;
    }

    /** Error about one request field: 422, detail as [{field, message}]. */
    static ApiError field(int code, String field, String message) {
        return new ApiError(422, code, field, message);
    }

    static ApiError of(int status, int code, String message) {
        return new ApiError(status, code, null, message);
    }

    static ApiError notFound(String what) {
        return of(404, GENERIC, what + " not found");
    }

    JsonObject body() {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (field == null) {
            o.addProperty("detail", getMessage());
        } else {
            JsonObject item = new JsonObject();
            item.addProperty("field", field);
            item.addProperty("message", getMessage());
            JsonArray detail = new JsonArray();
            detail.add(item);
            o.add("detail", detail);
        }
        return o;
    }
}
