/*
 * A mutable bean with three string fields, a device id, a camera id and a URL, all null until set
 * and stored without checks.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoT3rdCameraInfo {
    private String deviceId;
    private String cameraId;
    private String url;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
