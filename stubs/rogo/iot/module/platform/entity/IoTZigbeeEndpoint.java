// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTZigbeeEndpoint {
    private final int endpointId;
    private int status;
    private int[] inClusters;
    private int[] outClusters;

    public IoTZigbeeEndpoint(int endpointId) {
        this.endpointId = endpointId;
    }

    public int getEndpointId() {
        return endpointId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int[] getInClusters() {
        return inClusters;
    }

    public void setInClusters(int[] inClusters) {
        this.inClusters = inClusters;
    }

    public int[] getOutClusters() {
        return outClusters;
    }

    public void setOutClusters(int[] outClusters) {
        this.outClusters = outClusters;
    }
}
