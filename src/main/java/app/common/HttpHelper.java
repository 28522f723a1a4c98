/*
 * Blocking HTTP client built on HttpURLConnection. sendRequest builds the URL, appending the query
 * for non-POST methods, then sets timeouts and headers, writes a form or multipart body for POST,
 * and reads the whole response as UTF-8 text. encode produces the url-encoded pairs used both in
 * the query and in the form body. writeMultipart streams text fields and file contents between
 * boundary lines. Any IO or runtime failure, including a bad URL or a missing file, ends as null,
 * so callers cannot tell a network error from a non-2xx status.
 */
package app.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP helper. sendRequest sends one request and returns the response body, or null
 * when the request fails or the server answers other than 2xx.
 */
public class HttpHelper {
    /**
     * Multipart separator; it must not occur inside any field value or file content, or the
     * receiver would split the body there.
     */
    private static final String BOUNDARY = "27915bf45ce633cf5cded94f566641e0afdcde19";

    /**
     * params go url-encoded in the body (POST) or the query (other methods). With files, each
     * {field, filename, path}, the body is multipart/form-data: params as text fields, then the
     * files.
     */
    public static String sendRequest(String url, Map headers, Map params, List<String[]> files, String method) {
        try {
            // Params go in the query only for non-POST methods; e.g. url "a?x=1" with params {y=2}
            // and GET becomes "a?x=1&y=2".
            String query = params != null && !"POST".equals(method) ? encode(params) : "";
            HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? url
                    : url + (url.contains("?") ? "&" : "?") + query).openConnection();
            // Connecting waits at most 15 s and each read 30 s; a timeout throws and the method
            // returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // Caller headers are set before Content-Type, so for POST a Content-Type the caller
            // gives is replaced below.
            if (headers != null)
                for (Object key : headers.keySet())
                    connection.setRequestProperty(String.valueOf(key), String.valueOf(headers.get(key)));
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                if (files != null && !files.isEmpty()) {
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                    writeMultipart(connection.getOutputStream(), params, files);
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        // With null params, a POST still sends an empty body with the form content
                        // type.
                        out.write(params != null ? encode(params).getBytes(StandardCharsets.UTF_8) : new byte[0]);
                    }
                }
            }
            int code = connection.getResponseCode();
            // Only 200..299 counts; e.g. 404 or 500 returns null without reading the error body.
            if (code < 200 || code >= 300) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole body is gathered in memory in 8 KB chunks before it is decoded as
                // UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Joins key=value pairs with &, both sides converted with String.valueOf and URL-encoded as
     * UTF-8, so a null value becomes "null"; the order follows the map's iteration order.
     */
    private static String encode(Map params) {
        StringBuilder sb = new StringBuilder();
        for (Object key : params.keySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(String.valueOf(key), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.get(key)), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Writes each param as a text part, then each file as an octet-stream part, then the closing
     * boundary. Closing the DataOutputStream also closes the connection's stream, which must
     * happen before the response is read.
     */
    private static void writeMultipart(OutputStream stream, Map params, List<String[]> files) throws IOException {
        try (DataOutputStream out = new DataOutputStream(stream)) {
            if (params != null)
                for (Object key : params.keySet()) {
                    // writeBytes keeps only the low byte of each char, so boundaries, field names
                    // and file names written this way must be ASCII; values go through getBytes to
                    // keep UTF-8.
                    out.writeBytes("--" + BOUNDARY + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                    out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    out.write(String.valueOf(params.get(key)).getBytes(StandardCharsets.UTF_8));
                    out.writeBytes("\r\n");
                }
            for (String[] file : files) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + file[1] + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                // file[2] is a local path; a missing file throws, and the whole request returns
                // null.
                try (FileInputStream in = new FileInputStream(file[2])) {
                    in.transferTo(out);
                }
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + BOUNDARY + "--\r\n");
        }
    }
}
