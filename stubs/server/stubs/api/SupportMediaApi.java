package stubs.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the API's protected customer-service media: GET /v1/customer-service/media/<SHA-256
 * of the bytes>, answered through ApiServer to signed-in users only (OfficialSupportMedia sends the
 * support session's uid and token), from the files stored under "customer-service/media/".
 */
final class SupportMediaApi {
    private SupportMediaApi() {
    }

    /** Answers the media path; false for any other path. */
    static boolean handle(HttpExchange ex, String method, String path) throws IOException {
        if (!method.equals("GET") || !path.matches("/v1/customer-service/media/[a-f0-9]{64}")) return false;
        byte[] data = ApiServer.file(path.substring(4));
        if (data == null) {
            ApiServer.json(ex, 404, "{\"status\":404,\"msg\":\"文件不存在\"}");
            return true;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        return true;
    }
}
