/*
 * request and post both form-encode their params and go through execute. execute rewrites the host
 * with serverUrl, sends the request, reads the body from either the success or the error stream,
 * and parses it as a JSON object. An IOException comes back as code -1 with the exception text as
 * the message, so callers never catch anything. A body that is not a JSON object gives null data.
 */
package ggsdk.internal.core.util;

import ggsdk.internal.core.net.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls; run them off the main thread. The system property "ggsdk.server" (for
 * example "http://127.0.0.1:8080"), when set, takes the place of the scheme and host of the URL.
 */
public final class HttpClient {
    public static final String TAG = "ggsdk-http";
    /**
     * The tests and the example host point this at a local server.
     */
    public static final String SERVER_PROPERTY = "ggsdk.server";

    private HttpClient() {
    }

    /**
     * GET with the params as query.
     */
    public static HttpResponse request(String url, Map<String, String> params) {
        String query = encode(params);
        // Empty params add no "?" to the URL.
        return execute(query.isEmpty() ? url : url + "?" + query, "GET", null);
    }

    /**
     * POST with the params form-encoded.
     */
    public static HttpResponse post(String url, Map<String, String> params) {
        return execute(url, "POST", encode(params));
    }

    private static HttpResponse execute(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream; 4xx and 5xx read the error stream,
            // which can be null, and parse handles that case.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The message is the HTTP reason phrase, for example "Forbidden" for 403, as the tests
            // check.
            return new HttpResponse(code, connection.getResponseMessage(), parse(in));
        } catch (IOException e) {
            Logger.logError(TAG, method + " " + url + " failed", e);
            // -1 makes isSuccess false, so callers handle a network error like any other failed
            // status.
            return new HttpResponse(-1, String.valueOf(e), null);
        } finally {
            if (connection != null) {
                // Disconnects in finally, after success and after failure alike.
                connection.disconnect();
            }
        }
    }

    private static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // keep the path and query, the part after "scheme://host"
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    private static Object parse(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Decodes the whole body as UTF-8 only after all bytes are read, so multi-byte characters
        // split across buffers stay whole.
        String text = bytes.toString("UTF-8");
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an empty or HTML error page, becomes null
            // data instead of an exception.
            return null;
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // URLEncoder turns spaces into '+'; String.valueOf sends a null value as the text
                // "null". The pairs follow the map's own iteration order.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
