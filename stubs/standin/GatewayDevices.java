// Stand-in for the devices' answers to the WILE version request and to a firmware update (OTA
// progress notifies); reboot, log upload and linked devices need only the gateway's ack.
package standin;

public final class GatewayDevices {
    public static final String WILE_VERSION = "wile-2.1.0";

    private GatewayDevices() {
    }

    static void install(Gateway gateway) {
        gateway.on(15, -3, (gw, request) -> gw.reply(request, (byte) 13, request.sub, request.action,
                b -> b.writeUuidString(request.deviceId).writeSizedByte((byte) 1).writeUtf8(WILE_VERSION)));
        // Status 2: the update is done.
        gateway.on(15, -2, (gw, request) -> gw.report(request.sub, request.action,
                b -> b.writeSizedByte((byte) 2).writeUuidString(request.deviceId).writeShortField(100)));
    }
}
