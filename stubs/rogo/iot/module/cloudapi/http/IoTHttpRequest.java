// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.cloudapi.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Synchronous JSON-over-HTTP request; subclasses set the URL and body, then request() calls back. */
public abstract class IoTHttpRequest {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Map<String, String> REDIRECTS = new ConcurrentHashMap<>();
    private String url;
    private String body;

    /** Requests to host are sent to baseUrl instead (scheme, host and port replaced). */
    public static void setHostRedirect(String host, String baseUrl) {
        if (baseUrl == null) {
            REDIRECTS.remove(host);
        } else {
            REDIRECTS.put(host, baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
        }
    }

    protected void addUrl(String url) {
        this.url = url;
    }

    protected void addPostBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public abstract void onResult(String result);

    public abstract void onFailure(int errorCode, String message);

    public void request() {
        HttpResponse<String> response;
        try {
            URI uri = resolve(URI.create(url));
            HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30));
            if (body != null) {
                b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
            } else {
                b.GET();
            }
            response = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            onFailure(-1, e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            onFailure(-1, "interrupted");
            return;
        }
        if (response.statusCode() / 100 == 2) {
            onResult(response.body());
        } else {
            onFailure(response.statusCode(), response.body());
        }
    }

    private static URI resolve(URI uri) {
        String base = uri.getHost() == null ? null : REDIRECTS.get(uri.getHost());
        if (base == null) {
            return uri;
        }
        String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return URI.create(base + rest);
    }
}
