/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** HTTP calls through Apache httpclient. */
public class HttpClientUtils {
    private static final int TIMEOUT = 10000;

    /** Posts a JSON body with the given headers and returns the response body. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            HttpPost post = new HttpPost(url);
            if (header != null) {
                header.forEach(post::setHeader);
            }
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
            try (CloseableHttpResponse response = client.execute(post)) {
                return response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        }
    }

    /** Gets the URL with the parameters in its query string and returns the response body. */
    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            URIBuilder uri = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> uri.addParameter(k, v == null ? "" : v.toString()));
            }
            HttpGet get = new HttpGet(uri.build());
            if (header != null) {
                header.forEach(get::setHeader);
            }
            try (CloseableHttpResponse response = client.execute(get)) {
                return response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (URISyntaxException e) {
            throw new IOException("Bad URL " + url, e);
        }
    }
}
