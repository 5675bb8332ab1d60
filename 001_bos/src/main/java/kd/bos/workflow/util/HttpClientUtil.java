package kd.bos.workflow.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls of the event center's HTTP service: the response body as text.
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /** A GET with the body's entries as query parameters. */
    public static String get(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        URIBuilder builder;
        try {
            builder = new URIBuilder(url);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (body != null) {
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        try {
            return execute(new HttpGet(builder.build()), header);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** A POST of a JSON body. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header) throws IOException {
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
