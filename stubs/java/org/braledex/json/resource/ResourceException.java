/* Stand-in for the resource library's base exception: a failed request with its HTTP status code. */
package org.braledex.json.resource;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public class ResourceException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Only these eight codes get constants here; the library's class also defines others, such as
     * 401 and 503.
     */
    public static final int BAD_REQUEST = 400;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int METHOD_NOT_ALLOWED = 405;
    public static final int CONFLICT = 409;
    public static final int VERSION_MISMATCH = 412;
    public static final int INTERNAL_ERROR = 500;
    public static final int NOT_SUPPORTED = 501;

    private static final Map<Integer, String> REASONS = new LinkedHashMap<>();

    static {
        REASONS.put(BAD_REQUEST, "Bad Request");
        REASONS.put(FORBIDDEN, "Forbidden");
        REASONS.put(NOT_FOUND, "Not Found");
        REASONS.put(METHOD_NOT_ALLOWED, "Method Not Allowed");
        REASONS.put(CONFLICT, "Conflict");
        REASONS.put(VERSION_MISMATCH, "Precondition Failed");
        REASONS.put(INTERNAL_ERROR, "Internal Server Error");
        REASONS.put(NOT_SUPPORTED, "Not Implemented");
    }

    private final int code;

    protected ResourceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static ResourceException newResourceException(int code, String message) {
        return newResourceException(code, message, null);
    }

    public static ResourceException newResourceException(int code, String message, Throwable cause) {
        switch (code) {
        case BAD_REQUEST:
            return new BadRequestException(message, cause);
        case FORBIDDEN:
            return new ForbiddenException(message, cause);
        case NOT_FOUND:
            return new NotFoundException(message, cause);
        case CONFLICT:
            return new ConflictException(message, cause);
        case VERSION_MISMATCH:
            return new PreconditionFailedException(message, cause);
        case INTERNAL_ERROR:
            return new InternalServerErrorException(message, cause);
        case NOT_SUPPORTED:
            return new NotSupportedException(message, cause);
        default:
            return new ResourceException(code, message, cause);
        }
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        String reason = REASONS.get(code);
        if (reason != null) {
            return reason;
        }
        return code >= 500 ? "Server Error" : "Client Error";
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message != null ? message : getReason();
    }

    public JsonValue toJsonValue() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("reason", getReason());
        map.put("message", getMessage());
        return new JsonValue(map);
    }

    public <V> Promise<V, ResourceException> asPromise() {
        return Promises.newExceptionPromise(this);
    }
}
