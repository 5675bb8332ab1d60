/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Temporary files kept in memory, found again by the url they were saved under. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The timeout is ignored here, so a saved file stays in memory until remove is called with its
     * url; the platform's temporary file cache drops the file once that many seconds have passed.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url);
    }
}
