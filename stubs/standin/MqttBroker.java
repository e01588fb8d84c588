// Stand-in for the vendor's cloud MQTT broker: an in-JVM broker the SDK and test devices connect to.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import rogo.iot.module.platform.mqtt.IoTMqttConnectionCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.mqtt.IoTMqttStatus;
import rogo.iot.module.platform.mqtt.IoTMqttSubcribeCallback;

public final class MqttBroker {
    private static final MqttBroker INSTANCE = new MqttBroker();

    private final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MqttBroker-dispatch");
        t.setDaemon(true);
        return t;
    });
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> retained = new LinkedHashMap<>();
    private final Object idle = new Object();
    private int queued;

    private MqttBroker() {
    }

    public static MqttBroker get() {
        return INSTANCE;
    }

    /** Disconnects every client silently and forgets retained messages. */
    public static void reset() {
        for (Client c : INSTANCE.clients) {
            c.drop(false);
        }
        INSTANCE.clients.clear();
        synchronized (INSTANCE.retained) {
            INSTANCE.retained.clear();
        }
    }

    public IoTMqttHandler newClient() {
        return new Client();
    }

    /** Simulates a broker outage: every connected client loses its connection and subscriptions. */
    public void dropAll() {
        for (Client c : clients) {
            c.drop(true);
        }
    }

    /** Waits until the dispatch queue is empty (also after tasks that enqueue more); false on timeout. */
    public boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (idle) {
            while (queued > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    idle.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    public boolean awaitIdle() {
        return awaitIdle(5000);
    }

    private void enqueue(Runnable task) {
        synchronized (idle) {
            queued++;
        }
        dispatch.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("MqttBroker: callback failed: " + e);
                e.printStackTrace();
            } finally {
                synchronized (idle) {
                    queued--;
                    idle.notifyAll();
                }
            }
        });
    }

    /** MQTT topic match: '+' matches one level, '#' the rest (including none). */
    public static boolean matches(String filter, String topic) {
        // Unlike an MQTT broker, this stub does not keep wildcard filters from matching topics
        // that begin with '$', and it accepts a '#' that is not the last level: on reaching '#' at
        // any level it matches everything, so filter a/#/b matches topic a/x/y.
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }

    private void publish(String topic, byte[] payload, boolean retain) {
        byte[] copy = payload == null ? new byte[0] : payload.clone();
        if (retain) {
            synchronized (retained) {
                if (copy.length == 0) {
                    retained.remove(topic);
                } else {
                    retained.put(topic, copy);
                }
            }
        }
        for (Client c : clients) {
            for (Map.Entry<String, IoTMqttSubcribeCallback> s : c.subscriptionsSnapshot()) {
                if (matches(s.getKey(), topic)) {
                    enqueue(() -> {
                        if (c.connected) {
                            s.getValue().onMqttMsg(topic, copy.clone());
                        }
                    });
                }
            }
        }
    }

    private final class Client implements IoTMqttHandler {
        private final Map<String, IoTMqttSubcribeCallback> subscriptions = new LinkedHashMap<>();
        private volatile IoTMqttConnectionCallback connectionCallback;
        private volatile boolean connected;
        private volatile boolean closed;
        private String[] params;

        @Override
        public void connect(String clientId, String serverUri, String userName, String password, String mqttUsername) {
            // The client id is only kept for reconnects: a second client connecting with the same
            // id leaves the first one connected, whereas an MQTT broker disconnects the existing
            // client.
            params = new String[] {clientId, serverUri, userName, password, mqttUsername};
            closed = false;
            connected = true;
            if (!clients.contains(this)) {
                clients.add(this);
            }
            report(IoTMqttStatus.Connected);
        }

        @Override
        public void registerConnectionCallback(IoTMqttConnectionCallback callback) {
            connectionCallback = callback;
        }

        @Override
        public void subcribeTopic(String topicFilter, IoTMqttSubcribeCallback callback) {
            if (!connected) {
                enqueue(() -> callback.onSubcribeError(topicFilter, "not connected"));
                return;
            }
            synchronized (subscriptions) {
                subscriptions.put(topicFilter, callback);
            }
            List<Map.Entry<String, byte[]>> hits = new ArrayList<>();
            synchronized (retained) {
                for (Map.Entry<String, byte[]> e : retained.entrySet()) {
                    if (matches(topicFilter, e.getKey())) {
                        hits.add(Map.entry(e.getKey(), e.getValue()));
                    }
                }
            }
            for (Map.Entry<String, byte[]> e : hits) {
                enqueue(() -> {
                    if (connected) {
                        callback.onMqttMsg(e.getKey(), e.getValue().clone());
                    }
                });
            }
        }

        @Override
        public boolean publishMsg(String topic, byte[] payload, boolean retain) {
            if (!connected) {
                return false;
            }
            publish(topic, payload, retain);
            return true;
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public void checkKeepConnection() {
            if (!connected && !closed && params != null) {
                report(IoTMqttStatus.Reconnecting);
                connect(params[0], params[1], params[2], params[3], params[4]);
            }
        }

        @Override
        public void disconnect() {
            drop(true);
        }

        @Override
        public void close() {
            closed = true;
            drop(true);
            clients.remove(this);
        }

        List<Map.Entry<String, IoTMqttSubcribeCallback>> subscriptionsSnapshot() {
            synchronized (subscriptions) {
                List<Map.Entry<String, IoTMqttSubcribeCallback>> copy = new ArrayList<>();
                subscriptions.forEach((k, v) -> copy.add(Map.entry(k, v)));
                return copy;
            }
        }

        void drop(boolean notify) {
            boolean was = connected;
            connected = false;
            synchronized (subscriptions) {
                subscriptions.clear();
            }
            if (was && notify) {
                report(IoTMqttStatus.ConnectionLost);
            }
        }

        private void report(IoTMqttStatus status) {
            IoTMqttConnectionCallback cb = connectionCallback;
            if (cb != null) {
                enqueue(() -> cb.onStatusChanged(status));
            }
        }
    }
}
