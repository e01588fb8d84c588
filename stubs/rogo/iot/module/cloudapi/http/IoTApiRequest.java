// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.cloudapi.http;

/** Request to the cloud API: the URL is the API base plus a path. */
public abstract class IoTApiRequest extends IoTHttpRequest {
    private static volatile String apiBase;

    public static void setApiBase(String baseUrl) {
        apiBase = baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static String getApiBase() {
        return apiBase;
    }

    protected void addPath(String path) {
        addUrl(apiBase + "/" + path);
    }
}
