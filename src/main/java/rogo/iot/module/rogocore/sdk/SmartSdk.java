/*
 * Holds the one running service and its handlers in static fields and rebuilds them on each start.
 * start stops any earlier service, pushes the config into AppContext, AppConfig and the API base,
 * and loads the product catalogue and the converter text. It then creates a CoreService, wraps it
 * in one handler of each kind, hands it the stored listeners, signs in with the token and runs it.
 * The static getters return the handlers of the most recent start, and they are null before the
 * first one.
 */
package rogo.iot.module.rogocore.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import jalvelix.AppConfig;
import jalvelix.AppContext;
import jalvelix.ConfigZigbeeDeviceHandlerImpl;
import jalvelix.ControlHandlerImpl;
import jalvelix.CoreService;
import jalvelix.DeviceHandlerImpl;
import jalvelix.DiscoveryHandlerImpl;
import jalvelix.FeatureHandlerImpl;
import jalvelix.GroupHandlerImpl;
import jalvelix.LocalDeviceHandlerImpl;
import jalvelix.LocationHandlerImpl;
import jalvelix.ServiceStatusListener;
import jalvelix.StateEventListener;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;

/**
 * The entry point the app calls: it takes the settings, starts the service and hands out the
 * handlers.
 */
public class SmartSdk {
    public static final int APP_VERSION = 0x0100;
    public static final int SDK_VERSION = 1;

    /**
     * The Z2M converter text sent to a gateway for a device with no known model.
     */
    public static InputStream testFileZ2MJson;

    /** The converter text as a stream that starts over once read to its end, so every reader gets all of it. */
    private static InputStream converterText() {
        // Reads the whole resource into memory so the stream can be replayed; an IOException makes
        // the method return null.
        try (InputStream in = SmartSdk.class.getResourceAsStream("/z2m_converter.js")) {
            return new ByteArrayInputStream(in.readAllBytes()) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    int n = super.read(b, off, len);
                    // Reset moves back to the mark, which is the start of the array, so a reader
                    // of 4096-byte chunks over 10000 bytes gets 4096, 4096, 1808 and then -1, and
                    // its next read starts again at byte 0.
                    if (n == -1) {
                        reset();
                    }
                    return n;
                }
            };
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Settings passed to start; the fields are public and unchecked, and appId may be null to keep
     * the stored app id.
     */
    public static class Config {
        public String apiBase;
        public String mqttHost;
        public String mqttDomain;
        public int mqttPort;
        public String mqttUsername;
        public String partnerId;
        public String userId;
        public String homeId;
        public String appId;
        public String token;
        public String defaultLocationId;
    }

    private static CoreService service;
    private static StateEventListener deviceListener;
    private static ServiceStatusListener statusListener;
    private static String sessionId;
    private static LocationHandler locationHandler;
    private static GroupHandler groupHandler;
    private static DeviceHandler deviceHandler;
    private static ControlHandler controlHandler;
    private static FeatureHandler featureHandler;
    private static ConfigZigbeeDeviceHandler configZigbeeDeviceHandler;
    private static DiscoverySmartDeviceHandler discoveryHandler;
    private static LocalDevHandler localDevHandler;

    public static synchronized void start(Config config) {
        // Stops any running service first, so calling start twice leaves one service, the newer
        // one.
        stop();
        AppContext.configure(config.mqttHost, config.mqttDomain, config.mqttPort, config.mqttUsername,
                config.partnerId, config.userId, config.homeId);
        AppConfig.getInstance().setString("app_partner_id", config.partnerId);
        // A null appId skips the write, so an app id stored by an earlier start stays in
        // AppConfig.
        if (config.appId != null) {
            AppConfig.getInstance().setString("app_id", config.appId);
        }
        IoTApiRequest.setApiBase(config.apiBase);
        AppContext.loadProductCatalogue();
        // Each start reads the converter resource again and replaces the public stream.
        testFileZ2MJson = converterText();
        // Each start draws a new random session id, which getSessionId returns until the next
        // start.
        sessionId = UUID.randomUUID().toString();
        service = new CoreService(config.defaultLocationId);
        locationHandler = new LocationHandlerImpl(service);
        groupHandler = new GroupHandlerImpl(service);
        deviceHandler = new DeviceHandlerImpl(service);
        controlHandler = new ControlHandlerImpl(service);
        featureHandler = new FeatureHandlerImpl(service);
        configZigbeeDeviceHandler = new ConfigZigbeeDeviceHandlerImpl(service);
        discoveryHandler = new DiscoveryHandlerImpl(service);
        localDevHandler = new LocalDeviceHandlerImpl(service);
        // The listeners saved by the setters, which may be null, are attached before signIn and
        // run so the new service already has them when it starts working.
        service.setDeviceListener(deviceListener);
        service.setStatusListener(statusListener);
        service.signIn(config.token);
        service.run();
    }

    /**
     * Only the service reference is cleared; handlers, listeners and the session id stay in place,
     * and a call with no service does nothing.
     */
    public static synchronized void stop() {
        if (service != null) {
            service.stop();
            service = null;
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The app's listeners, kept across starts.
     */
    public static synchronized void setDeviceListener(StateEventListener listener) {
        deviceListener = listener;
        if (service != null) {
            service.setDeviceListener(listener);
        }
    }

    public static synchronized void setStatusListener(ServiceStatusListener listener) {
        statusListener = listener;
        if (service != null) {
            service.setStatusListener(listener);
        }
    }

    /**
     * Calls the service directly, so it needs a start with no stop after it.
     */
    public static void setCurrentLocation(String locationId) {
        service.setCurrentLocationId(locationId);
    }

    /**
     * Each handler getter returns what the latest start built, or null if start has never run.
     */
    public static LocationHandler locationHandler() {
        return locationHandler;
    }

    public static GroupHandler groupHandler() {
        return groupHandler;
    }

    public static DeviceHandler deviceHandler() {
        return deviceHandler;
    }

    public static ControlHandler controlHandler() {
        return controlHandler;
    }

    public static FeatureHandler featureHandler() {
        return featureHandler;
    }

    public static ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return configZigbeeDeviceHandler;
    }

    public static DiscoverySmartDeviceHandler discoveryHandler() {
        return discoveryHandler;
    }

    public static LocalDevHandler localDevHandler() {
        return localDevHandler;
    }
}
