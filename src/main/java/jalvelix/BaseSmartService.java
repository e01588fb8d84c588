/*
 * Shared base of the SDK services; subclasses supply MQTT publishing, connecting and the dispatch
 * of raw messages. It owns the ack manager, built with this service and a platform runnable
 * handler so retries can resend through sendPayload, and the sync checker, which holds the
 * signed-in session. sendPayload turns an eid into its device uuid, tags the pending ack callback
 * with that eid and publishes to the device topic. The listener setters replace null with
 * do-nothing listeners.
 */
package jalvelix;

import com.google.gson.Gson;

import java.security.SecureRandom;

import rogo.iot.module.platform.IoTLocalHost;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.utils.ByteUtil;

/**
 * What every SDK service has: sequence numbers, the ack manager, the sync manager, the app's
 * listeners and sending a block to a device's topic.
 */
public abstract class BaseSmartService {
    public static final String TOPIC_PREFIX = "iot";

    private static final StateEventListener NO_DEVICE_LISTENER = new StateEventListener() {
        @Override
        public void onAttrStateChanged(String deviceId, int elementId, int[] attrState) {
        }

        @Override
        public void onObjStateChanged(String deviceId) {
        }

        @Override
        public void onFeatureList(String deviceId, java.util.List<FeatureRecord> features) {
        }

        @Override
        public void onFeatureInstalling(String deviceId, int featureId, boolean installing, String sku, int progress) {
        }
    };

    private static final ServiceStatusListener NO_STATUS_LISTENER = new ServiceStatusListener() {
        @Override
        public void onConnectionChanged(boolean online) {
        }

        @Override
        public void onSyncCompleted() {
        }

        @Override
        public void onOtaProgress(String deviceId, byte status, int progress) {
        }
    };

    protected ServiceStatusListener statusListener = NO_STATUS_LISTENER;
    private StateEventListener deviceListener = NO_DEVICE_LISTENER;
    private final AckManager ackManager = new AckManager(this, IoTPlatform.facRunnableHandler());
    private final SyncChecker syncManager = new SyncChecker(this);
    private final Gson gson = new Gson();
    /**
     * Last sequence handed out; nextSeq keeps it within 1..0xffff.
     */
    private int seq;
    private long startTime;

    public abstract void dispatchRawMessage(byte cmdType, byte subCmdType, byte action, byte commandCode,
                                            String accessKey, byte[] payload, int sequence, int readPos);

    protected abstract boolean publishMessage(String topic, byte[] payload);

    protected abstract boolean publishRetainedMessage(String topic, byte[] payload);

    protected abstract IoTMqttHandler getMqttHandler();

    public abstract boolean isMqttReady();

    protected abstract void connectMqtt();

    public abstract String getPartnerId();

    public abstract void onMqttOnlineChanged(boolean isOnline);

    public abstract boolean usesLocalChannel();

    public void run() {
        // Recorded before connecting, so getStartTime covers the connect itself.
        startTime = System.currentTimeMillis();
        connectMqtt();
    }

    public void stop() {
        // Pending callbacks are dropped without being told; no disconnect happens here.
        ackManager.clear();
    }

    protected void signOutInternal() {
        syncManager.setSession(null);
    }

    /**
     * Signs the user in with the app's token; {@link #run()} then connects with it.
     */
    public void signIn(String token) {
        syncManager.setSession(new SyncChecker.Session(token));
    }

    public void signOut() {
        signOutInternal();
    }

    protected void resetState() {
        ackManager.clear();
        // The next nextSeq returns 1.
        seq = 0;
    }

    public synchronized int nextSeq() {
        // Wraps without ever giving 0: from 0 it yields 1, from 0xfffe it yields 0xffff, and from
        // 0xffff (65535 % 65535 = 0) it goes back to 1. Synchronized so concurrent senders get
        // distinct numbers.
        seq = seq % 0xffff + 1;
        return seq;
    }

    public AckManager getAckManager() {
        return ackManager;
    }

    public void registerCallback(int seq, AckStatusCallback callback) {
        ackManager.register(seq, callback);
    }

    public void removeAckCallback(AckStatusCallback callback) {
        ackManager.removeCallback(callback);
    }

    public String getDeviceTopic(String deviceId) {
        // For partner "partner" and device "abc" this is "iot/partner/dev/abc"; a subclass
        // overriding getTopicPrefix changes the first part.
        return getTopicPrefix() + "/" + AppContext.getPartnerId() + "/dev/" + deviceId;
    }

    /**
     * Publishes a block to the topic of the device with this eid; false for an unknown device.
     */
    public boolean sendPayload(int eid, byte[] payload, boolean retained) {
        String deviceId = AppContext.getObjId(eid);
        if (deviceId == null) {
            return false;
        }
        // Bytes 7 and 8 hold the sequence in the layout CommandBuilder writes, so the payload
        // needs at least 9 bytes; the eid stored on the callback is where AckManager resends on a
        // retry.
        AckStatusCallback callback = ackManager.peek(ByteUtil.getUShort(payload[7], payload[8]));
        if (callback != null) {
            callback.setTargetEid(eid);
        }
        String topic = getDeviceTopic(deviceId);
        return retained ? publishRetainedMessage(topic, payload) : publishMessage(topic, payload);
    }

    public String getTopicPrefix() {
        return TOPIC_PREFIX;
    }

    /**
     * This app's id: the hex source every request carries, made once and kept in the preferences.
     */
    public String getAppId() {
        String appId = AppConfig.getInstance().getString("app_id", null);
        // Made once per process: 8 random bytes give 16 hex characters, and AppConfig keeps them
        // only in memory.
        if (appId == null) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            appId = ByteUtil.bytesToHex(bytes);
            AppConfig.getInstance().setString("app_id", appId);
        }
        return appId;
    }

    public String getSource() {
        return getAppId();
    }

    public Gson getGson() {
        return gson;
    }

    public SyncChecker getSyncManager() {
        return syncManager;
    }

    public long getStartTime() {
        return startTime;
    }

    public StateEventListener getDeviceListener() {
        return deviceListener;
    }

    public void setDeviceListener(StateEventListener listener) {
        // Null restores the do-nothing listener.
        deviceListener = listener == null ? NO_DEVICE_LISTENER : listener;
    }

    public void setStatusListener(ServiceStatusListener listener) {
        statusListener = listener == null ? NO_STATUS_LISTENER : listener;
    }

    public IoTLocalHost getLocalHost() {
        return IoTPlatform.getLocalHost();
    }

    public IoTLocalHost getLocalDevice() {
        return getLocalHost();
    }

    public boolean isLocalMode() {
        // Local mode whenever the platform reports a local host.
        return getLocalHost() != null;
    }
}
