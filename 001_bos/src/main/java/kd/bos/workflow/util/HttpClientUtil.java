/*
 * Two entry points, get and postjson, build an Apache HttpClient request and share execute, which
 * applies the headers, sends the request on a new client and reads the body. Checked failures
 * surface as unchecked exceptions: a malformed URL becomes an IllegalArgumentException and I/O
 * problems become an UncheckedIOException. The classes share no state, so each call stands alone.
 */
package kd.bos.workflow.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;

/**
 * Calls an HTTP service and returns the response body as text (UTF-8).
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * GET with the params as query parameters.
     */
    public static String get(String url, Map<String, String> header, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // A null value is sent as an empty parameter rather than dropped; for example
                    // {"a": null} adds "a=" to the query. Other values go through String.valueOf,
                    // and URIBuilder encodes them.
                    builder.addParameter(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue()));
                }
            }
            return execute(new HttpGet(builder.build()), header);
        } catch (URISyntaxException e) {
            // Only a URISyntaxException from parsing or building the URI is translated here; the
            // original exception stays attached as the cause.
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }

    /**
     * POST with the JSON text as body.
     */
    public static String postjson(String url, Map<String, String> header, String json) {
        HttpPost post = new HttpPost(url);
        // A null body becomes an empty entity. ContentType.APPLICATION_JSON marks the entity as
        // application/json with a UTF-8 charset and encodes the text that way.
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header) {
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                // setHeader replaces any earlier header of the same name on the request, so a
                // repeated key keeps only the last value set.
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
        // Try-with-resources closes the response and then the client, so every call opens and
        // closes its own client and no connections are reused between calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is returned whatever the status code. It is read in the response's declared
            // charset, or in UTF-8 when none is declared, and a response with no entity gives
            // null.
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The message carries the request URI; connection, protocol and read failures all end
            // up here.
            throw new UncheckedIOException("http call failed: " + request.getURI(), e);
        }
    }
}
