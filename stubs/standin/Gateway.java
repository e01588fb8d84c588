// Stand-in for the user's devices (a gateway and its sub-devices) on the MQTT broker: it reads each
// request with the SDK's own readers and answers with the SDK's own CommandBuilder.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import jalvelix.CommandBuilder;
import jalvelix.MsgBlockNotifyReader;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.utils.ByteUtil;

public class Gateway {
    public static final String TOPIC_PREFIX = "iot";

    /** One request as the device received it; the reader stands after the header. */
    public static class Request {
        public final String deviceId;
        public final byte sub;
        public final byte action;
        public final int seq;
        public final String appId;
        public final MsgBlockNotifyReader reader;

        Request(String deviceId, byte[] payload) {
            this.deviceId = deviceId;
            this.sub = payload[1];
            this.action = payload[2];
            this.seq = ByteUtil.getUShort(payload[7], payload[8]);
            this.reader = new MsgBlockNotifyReader();
            reader.parseLongBlock(payload);
            this.appId = reader.getSourceHex();
        }
    }

    public interface Handler {
        void handle(Gateway gateway, Request request);
    }

    private final IoTMqttHandler client = MqttBroker.get().newClient();
    private final String partnerId;
    private final String userId;
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, ToIntFunction<Request>> refusals = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile boolean answering = true;
    private volatile int nextAckCode;
    private volatile boolean nextAckFails;

    public Gateway(String partnerId, String userId) {
        this.partnerId = partnerId;
        this.userId = userId;
        GatewayDevices.install(this);
        GatewayControl.install(this);
        client.connect("gateway", "local", partnerId, "", "");
        client.subcribeTopic(TOPIC_PREFIX + "/" + partnerId + "/dev/+", new rogo.iot.module.platform.mqtt.IoTMqttSubcribeCallback() {
            @Override
            public void onMqttMsg(String topic, byte[] payload) {
                receive(topic.substring(topic.lastIndexOf('/') + 1), payload);
            }

            @Override
            public void onSubcribeError(String topic, String message) {
            }
        });
        GatewayFeatures.attach(this);
        GatewayZigbee.attach(this);
    }

    /** Sets what the device does on a request with this sub-command and action, after its ack. */
    public void on(int sub, int action, Handler handler) {
        handlers.put(key(sub, action), handler);
    }

    /** Requests with this sub-command and action are refused with the failure ack when check gives a nonzero code. */
    public void refuse(int sub, int action, ToIntFunction<Request> check) {
        refusals.put(key(sub, action), check);
    }

    private static int key(int sub, int action) {
        return ((sub & 0xff) << 8) | (action & 0xff);
    }

    /** False makes the device go quiet: no ack and no reply, as a device that is off. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The next request is refused with an ack failure (15) carrying this result code. */
    public void failNextAck(int code) {
        nextAckCode = code;
        nextAckFails = true;
    }

    public List<Request> requests() {
        return requests;
    }

    private void receive(String deviceId, byte[] payload) {
        if (payload.length < 11 || payload[0] != 10) {
            return;
        }
        Request request = new Request(deviceId, payload);
        requests.add(request);
        if (!answering) {
            return;
        }
        ToIntFunction<Request> check = refusals.get(key(request.sub, request.action));
        int refused = check == null ? 0 : check.applyAsInt(new Request(deviceId, payload));
        boolean fails = nextAckFails || refused != 0;
        int code = nextAckFails ? nextAckCode : refused;
        nextAckFails = false;
        reply(request, (byte) (fails ? 15 : 14), request.sub, request.action, b -> b.writeIntField(code));
        Handler handler = handlers.get(key(request.sub, request.action));
        if (handler != null && !fails) {
            handler.handle(this, request);
        }
    }

    /** Publishes a block of this type to the app that sent the request, with the request's sequence. */
    public void reply(Request request, byte type, byte sub, byte action, Consumer<CommandBuilder> body) {
        publish(TOPIC_PREFIX + "/" + partnerId + "/app/" + userId + "/" + request.appId + "/" + request.deviceId,
                type, sub, action, request.seq, body);
    }

    /** Publishes a notify (13) that no request asked for, to the user's state topic. */
    public void report(byte sub, byte action, Consumer<CommandBuilder> body) {
        publish(TOPIC_PREFIX + "/" + partnerId + "/usr/" + userId + "/rpt/state", (byte) 13, sub, action, 0, body);
    }

    public void publish(String topic, byte type, byte sub, byte action, int seq, Consumer<CommandBuilder> body) {
        CommandBuilder builder = new CommandBuilder();
        builder.begin(type, sub, action, seq);
        body.accept(builder);
        client.publishMsg(topic, builder.build(), false);
    }
}
