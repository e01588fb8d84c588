/*
 * Connects the app to an MQTT broker and turns incoming binary and JSON messages into three
 * things: replies for pending acknowledgement callbacks, database writes of device features, and
 * listener events. After connectMqtt, status changes pass through connectionCallback into
 * onMqttOnlineChanged, which subscribes the message topics and schedules a sync check; a
 * keep-alive task re-checks the link every 30 seconds. Binary frames are checked in
 * messageCallback, split into header fields and handed to processByteMessage. That method loads
 * them into the shared messageReader and matches each reply to a callback by sequence number or by
 * a key built from ids. The sync* methods work the other way, building rule frames with the shared
 * commandBuilder and sending them to a device under the same lock as the parser.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.entity.IoTFeatureInfo;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.platform.entity.IoTZigbeeEndpoint;
import rogo.iot.module.platform.mqtt.IoTMqttConnectionCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.mqtt.IoTMqttStatus;
import rogo.iot.module.platform.mqtt.IoTMqttSubcribeCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.utils.ByteUtil;

public abstract class SmartMqttService extends BaseSmartService {

    private final String logTag = "RogoSmartMqttService";

    /**
     * Last status seen by connectionCallback. Starting at Reconnecting means the first Connected
     * counts as a change and brings the service online; signOutInternal resets it to
     * ConnectionLost for the same effect after the next login.
     */
    private IoTMqttStatus mqttStatus = IoTMqttStatus.Reconnecting;

    /**
     * Handles every message on the subscribed topics. A first byte from 9 to 15 marks a binary
     * frame whose header is read here, 0 is ignored, and any other first byte is treated as JSON
     * text.
     */
    private final IoTMqttSubcribeCallback messageCallback = new IoTMqttSubcribeCallback () {

        @Override
        public void onMqttMsg(String topic, byte[] payload) {

            // Payloads of two bytes or fewer are dropped before anything is logged or parsed.
            if (payload.length <= 2) {
                return;
            }
            ILogR.D(new Object[]{logTag, "onMqttMsg", topic});
            // Runs on every payload that passed the length check, before its type byte is
            // examined.
            MsgBlockReader.unpack(payload);

            switch (payload[0]) {
                case 0x0:
                    break;
                case 9:
                case 0xa:
                case 0xb:
                case 0xc:
                case 0xd:
                case 0xe:
                case 0xf: {
                    // A binary frame needs bytes 0 to 10, which end with the access key length,
                    // before any header field can be read; shorter frames are dropped.
                    if (payload.length < 11) {
                        return;
                    }
                    // Header fields are read as signed bytes, so values above 127 appear as
                    // negatives in the case labels of processByteMessage, such as -64.
                    byte cmdType = payload[0];
                    byte subCmdType = payload[1];
                    byte action = payload[2];

                    byte commandCode = payload[9];

                    // Bytes 5 and 6 are zeroed in the caller's own array, so processByteMessage
                    // and anything after it sees them as 0.
                    payload[5] = 0;
                    payload[6] = 0;
                    // access key: length at byte 10, key bytes from byte 11
                    int readPos = 11;
                    int accessKeyLen = ByteUtil.getUByte2Int(payload[10]);
                    // Rejects a key length that would run past the end. Example: a 14-byte payload
                    // leaves 3 bytes from position 11, so a length byte of 3 is accepted and 4 is
                    // dropped.
                    if (accessKeyLen > payload.length - readPos) {
                        return;
                    }
                    StringBuilder accessKeyBuilder = new StringBuilder();
                    // Each key byte is appended as hex text, and readPos ends just past the key,
                    // where the reader later starts the body; with a 3-byte key readPos goes from
                    // 11 to 14.
                    for (int i = 0; i < accessKeyLen; i++) {
                        accessKeyBuilder.append(ByteUtil.byteToHex(payload[readPos]));
                        readPos++;
                    }
                    String accessKey = accessKeyBuilder.toString();

                    // The sequence number comes from bytes 7 and 8 as an unsigned 16-bit value;
                    // most replies below are matched to their callback by it.
                    int sequence = ByteUtil.getUShort(payload[7], payload[8]);

                    processByteMessage(cmdType, subCmdType, action, commandCode, accessKey, payload, sequence, readPos);
                    break;
                }
                default:
                    ILogR.D(logTag, topic + ":onMessageArrive::");
                    try {

                        // Only topics containing "evt" are parsed as JSON events, and only events
                        // that isForApp accepts for this app id reach the sync manager; others are
                        // dropped without a log.
                        if (topic.contains("evt")){
                            String messString = new String(payload);
                            EventMessage eventMessage = getGson().fromJson(messString, EventMessage.class);
                            if(eventMessage.isForApp(getAppId())) {
                                getSyncManager().handleEvent(eventMessage);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as text that is not valid JSON for EventMessage, is
                        // logged and swallowed, so it does not escape the subscription callback.
                        ILogR.E(logTag, "onMessageArrive", e);
                    }

                    break;
            }
        }

        @Override
        public void onSubcribeError(String topic, String message) {

        }
    };

    /**
     * Lets code that already has a split header enter the same parser. Unlike messageCallback it
     * does no length or key checks, so readPos has to lie within payload.
     */
    @Override
    public void dispatchRawMessage(byte cmdType, byte subCmdType, byte action,
                    byte commandCode, String accessKey, byte[] payload, int sequence, int readPos) {
        processByteMessage(cmdType, subCmdType, action,
            commandCode, accessKey, payload, sequence, readPos);
    }

    private JSONObject toJsonObject(Object gsonObject) {
        return null;
    }

    /**
     * Receives broker status changes and decides, from the previous status, whether to report the
     * service going online or offline.
     */
    private final IoTMqttConnectionCallback connectionCallback = status -> {
        ILogR.D(new Object[] { logTag, "onMqttStateChange", status });
        // From Connected, only a move to another status reports offline; Connected followed by
        // Connected reports nothing, so topics are not subscribed again.
        switch (mqttStatus) {
            case Connected:
                mqttStatus = status;
                if (status != IoTMqttStatus.Connected) {
                    onMqttOnlineChanged(false);
                }
                break;
            // From any other status, online is reported only on Connected and offline on every
            // other status, even a repeat: Reconnecting followed by ConnectionLost calls
            // onMqttOnlineChanged(false) again.
            default:
                mqttStatus = status;
                onMqttOnlineChanged(status == IoTMqttStatus.Connected);
                break;
        }
    };


    
    /**
     * One reader object is reused for every binary frame; processByteMessage loads it with
     * setBlock while holding lock.
     */
    MsgBlockNotifyReader messageReader = new MsgBlockNotifyReader();

    /**
     * Serialises frame parsing in processByteMessage and frame building in the sync* methods,
     * which share messageReader and commandBuilder.
     */
    private final Object lock = new Object();

    /**
     * Dispatches a binary frame on command type, then on sub-type and action. Most branches read
     * fields, look up the callback registered under the frame's sequence and hand it a typed
     * reply. Some branches key the callback by a device id or MAC instead, and some write feature
     * state to the database or notify the device listener. A missing callback usually ends the
     * branch with a plain return.
     */
    private void processByteMessage(byte cmdType, byte subCmdType, byte action, byte commandCode,
                        String accessKey, byte[] payload, int sequence, int readPos){

     ILogR.D(new Object[] { logTag, "processByteMessage", readPos });
     synchronized (lock) {

        switch (cmdType){
            // Delivery notice: reports Delivered with code 0 to the callback waiting on this
            // sequence; with none waiting nothing happens.
            case 11: {
                AckStatusCallback ackStatus = getAckManager().getCallback(sequence, AckStatusCallback.class, false);
                if(ackStatus==null) return;
                ackStatus.onStatus(ackStatus.getAckId(), IoTAckStatus.Delivered,0);
                break;
            }
            case 13: {
                // For command type 13, setBlock and parseLongBlock both run before any field is
                // read; the repeat-ack types 14 and 15 call setBlock only.
                messageReader.setBlock( accessKey, sequence,  readPos, payload);
                messageReader.parseLongBlock(payload);
                switch (subCmdType) {
                    case -64: {
                        switch (action) {
                            case -64: {
                                // The callback on this sequence gets the single status byte
                                // wrapped in a MeshStatusReply; without a callback the byte is not
                                // read.
                                AckStatusCallback ackStatusCallback = getAckManager().getCallback(sequence, AckStatusCallback.class, true);
                                if (ackStatusCallback != null) {
                                    byte status = messageReader.readByte();
                                    ((AckReplyCallback)ackStatusCallback).onReply(new MeshStatusReply(status));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -62: {
                        switch (action) {
                            case -64: {
                                ILogR.D(logTag, "STATUS_NOTIFY:MESH_GET_NEXT_ADDRESS_AVAILABLE");
                                // The frame carries the next free address, then the gateway as a
                                // hex id; when readHexId gives null, an eid is read instead and
                                // the database row is looked up by the eid column rather than
                                // uuid.
                                int nextAddress = messageReader.readNumber();
                                String devId = messageReader.readHexId();
                                DeviceEntity item;
                                if (devId == null) {
                                    int eid = messageReader.readEid();
                                    ILogR.D(logTag, "eid", eid);
                                    item = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "eid", eid);
                                } else {
                                    ILogR.D(logTag, "deviceId", devId);
                                    item = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", devId);
                                }
                                // The reply names the gateway by its stored uuid, so a gateway
                                // with no database row gets no reply, only a log line.
                                if (item != null) {
                                    AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, false);
                                    if (ackReplyCallback == null) {
                                        return;
                                    }
                                    ackReplyCallback.onReply(new GatewayAddressReply(item.getUuid(), nextAddress));
                                } else {
                                    ILogR.D(logTag, "not found gateway", "deviceId", devId, "nextAddress", nextAddress);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // Sub-types -61 and -60 share these actions; where the two differ, the
                    // branches below test subCmdType again.
                    case -61:
                    case -60: {
                        switch (action){
                            case -64: {
                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_CHECK_AVAILABLE");
                                // As in the address reply, a null hex id falls back to reading an
                                // eid and using the uuid stored for it; if that also fails no
                                // reply is sent.
                                String gatewayId = messageReader.readHexId();
                                ILogR.D(logTag, "HEX_ID ", gatewayId);
                                if (gatewayId == null) {
                                    int eid = messageReader.readEid();
                                    DeviceEntity item = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "eid", eid);
                                    if (item != null) {
                                        gatewayId = item.getUuid();
                                    }
                                    ILogR.D(logTag, "HEX_ID == null ");
                                }
                                if (gatewayId != null) {
                                    AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, false);
                                    if (ackReplyCallback == null) {
                                        return;
                                    }
                                    ILogR.D(logTag, "Call replied");
                                    ackReplyCallback.onReply(new DeviceAvailableEvent(gatewayId));
                                } else {
                                    ILogR.D(logTag, "this zigbeeGateway is not exist int database");
                                }
                                break;
                            }
                            case -61: {
                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED", sequence);
                                // The frame gives a device count and a product id, then one record
                                // per device; a count above 10 ends the branch before any callback
                                // is looked up.
                                int numberDevicePaired = messageReader.readUByte();
                                int productId = messageReader.readProductId();

                                if(numberDevicePaired>10) return;
                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED numberDevicePaired", numberDevicePaired);


                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class,true);
                                if(ackReplyCallback==null) return;
                                // Sub-type -61 carries devices with hex id, IEEE address and
                                // network address; sub-type -60 skips this and is read as RF
                                // records below.
                                if(subCmdType==-61) {
                                    for (int i = 0; i < numberDevicePaired; i++) {

                                        String hexDeviceId = messageReader.readHexId();
                                        // The device id may come in either of two encodings;
                                        // readDeviceHexId is tried only when readHexId gives null.
                                        if(hexDeviceId == null) {
                                            hexDeviceId =  messageReader.readDeviceHexId();
                                        }

                                        String ieeeAddress = messageReader.readIdString();
                                        ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED productId", productId, ieeeAddress);
                                        int nwkAddr = messageReader.readWord();

                                        // A record with no device id, or with neither an IEEE
                                        // address nor a network address of at least 1, stops the
                                        // loop, so later records in the same frame are not
                                        // reported.
                                        if (hexDeviceId == null || (ieeeAddress == null && nwkAddr < 1)) {
                                            break;
                                        }
                                        ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED",hexDeviceId, ieeeAddress, nwkAddr);
                                        ackReplyCallback.onReply(new PairedProductEvent(productId, hexDeviceId, ieeeAddress, nwkAddr));

                                    }
                                    break;
                                }

                                // For sub-type -60 each record holds model, manufacturer, an RF
                                // data array, attributes and a device id; elements 0 to 3 of the
                                // RF data go into IoTPairedRfDevice.
                                for (int i = 0; i < numberDevicePaired; i++) {

                                    String model = messageReader.readModel();
                                    String manufacturer = messageReader.readManufacturer();
                                    int[] dataZigbee = messageReader.readRfData();
                                    int[] dataZigbeeAttrs = messageReader.readAttrs();
                                    String deviceIdPaired = messageReader.readIdString();

                                    ILogR.D(logTag, "STATUS_NOTIFY:RF_NEW_DEVICE_UNKNOWN_MODEL_PAIRED",model, manufacturer, Arrays.toString(dataZigbeeAttrs), Arrays.toString(dataZigbee));
                                    if (ackReplyCallback != null) {
                                        ackReplyCallback.onReply(new RfUnknownModelReply(new IoTPairedRfDevice(dataZigbee[0], dataZigbee[1], dataZigbee[2], model, manufacturer, dataZigbee[3], dataZigbeeAttrs, deviceIdPaired)));
                                    }
                                }
                                break;
                            }
                            case -60: {
                                AckReplyCallback ackReplyCallback;
                                int numberDevicePaired = messageReader.readUByte();
                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_FOUND", numberDevicePaired);
                                ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (ackReplyCallback == null) {
                                    ILogR.D(logTag, "not found AckMsgCallback");
                                    return;
                                }
                                // Only sub-type -61 has records parsed for this action; with -60
                                // the callback is looked up but nothing further is read or
                                // replied.
                                if(numberDevicePaired>10) return;
                                if(subCmdType==-61) {
                                    for (int i = 0; i < numberDevicePaired; i++) {
                                        String hexId = messageReader.readDeviceHexId();
                                        String model = messageReader.readModel();
                                        String manufacturer = messageReader.readManufacturer();
                                        // dataZigbee supplies device fields by position: 0 and 1
                                        // go to the constructor along with the hex id as bytes, 2
                                        // to 5 become profile, status, version and manufacturer
                                        // code, and 7 is the endpoint count that sizes the array
                                        // below.
                                        int[] dataZigbee = messageReader.readZigbeeInfo();
                                        IoTZigbeeDevice ioTZigbeeDevice = new IoTZigbeeDevice(dataZigbee[0], ByteUtil.hexToBytes(hexId), dataZigbee[1]);
                                        ioTZigbeeDevice.setName(model);
                                        ioTZigbeeDevice.setManufacturer(manufacturer);
                                        ioTZigbeeDevice.setProfileId(dataZigbee[2]);
                                        ioTZigbeeDevice.setStatus(dataZigbee[3]);
                                        ioTZigbeeDevice.setDeviceVersion(dataZigbee[4]);
                                        ioTZigbeeDevice.setManufacturerCode(dataZigbee[5]);
                                        int numberEndPoints = dataZigbee[7];

                                        // Endpoints are read until readEndpoint gives null.
                                        // Example: {1, 0, 2, 6, 8, 1, 25} makes endpoint 1 with
                                        // status 0 and in-clusters {6, 8}; offset is then 5, so
                                        // the out-cluster count is 1 and the out-clusters are
                                        // {25}.
                                        int[] dataEndpoints = messageReader.readEndpoint();
                                        IoTZigbeeEndpoint[] endpoints = new IoTZigbeeEndpoint[numberEndPoints];
                                        int endpointCursor = 0;
                                        // each endpoint: id, status, in-cluster count, in-clusters, out-cluster count, out-clusters
                                        while (dataEndpoints != null) {
                                            int endpointId = dataEndpoints[0];
                                            int endpointStatus = dataEndpoints[1];
                                            IoTZigbeeEndpoint ioTZigbeeEndpoint = new IoTZigbeeEndpoint(endpointId);
                                            endpoints[endpointCursor] = ioTZigbeeEndpoint;
                                            int cursor = 0;
                                            int offset = 3;
                                            endpointCursor++;
                                            ioTZigbeeEndpoint.setStatus(endpointStatus);
                                            int[] clusterIn = new int[dataEndpoints[2]];
                                            while (cursor < clusterIn.length) {
                                                clusterIn[cursor] = dataEndpoints[offset];
                                                cursor++;
                                                offset++;
                                            }
                                            // offset now points at the out-cluster count that
                                            // follows the in-clusters; it is stepped past before
                                            // the out-clusters are copied.
                                            int[] clusterOut = new int[dataEndpoints[offset]];
                                            offset++;
                                            cursor = 0;
                                            while (cursor < clusterOut.length) {
                                                clusterOut[cursor] = dataEndpoints[offset];
                                                cursor++;
                                                offset++;
                                            }
                                            ioTZigbeeEndpoint.setInClusters(clusterIn);
                                            ioTZigbeeEndpoint.setOutClusters(clusterOut);

                                            dataEndpoints = messageReader.readEndpoint();
                                        }
                                        // Slots past the endpoints actually read stay null in the
                                        // array handed to the device.
                                        ioTZigbeeDevice.setEndpoints(endpoints);
                                        if (ackReplyCallback != null) {
                                            ackReplyCallback.onReply(new UnknownDeviceEvent(ioTZigbeeDevice));
                                        }
                                        ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_UNKNOWN_MODEL_PAIRED",getGson().toJson(ioTZigbeeDevice));
                                    }
                                }
                                break;
                            }
                            case -59: {
                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE___NEW_DEVICE_Z2M_MODEL_PAIRED");
                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (ackReplyCallback == null) {
                                    return;
                                }

                                // reads the device and its endpoints
                                String deviceUid = messageReader.readIdString();
                                // The device name field is read with readDeviceHexId, straight
                                // after the device uid string.
                                String deviceName = messageReader.readDeviceHexId();

                                int deviceType = messageReader.readWord();
                                String deviceAttrsStr = messageReader.readText();
                                int[] attrs;
                                String ieeeAddress = messageReader.readText();
                                int numberEndpoints = messageReader.readWord();
                                HashMap<Integer, int[]> mapClusters = new HashMap<>();
                                int endpointId = 0;
                                // Endpoint id and attribute pairs follow until an id of 0 or
                                // missing attributes. A repeated endpoint id replaces the earlier
                                // map entry, and numberEndpoints is passed on as read rather than
                                // counted from the map.
                                while (true) {
                                    endpointId = messageReader.readWord();
                                    attrs = messageReader.readAttrs();
                                    if (endpointId == 0 || attrs == null) {
                                        break;
                                    }
                                    mapClusters.put(endpointId, attrs);
                                }
                                // The model id sits after the endpoint list, so it is read only
                                // once the loop has ended.
                                String modelId = messageReader.readHexId();
                                ackReplyCallback.onReply(new PairedZ2mEvent(modelId, new IoTPairedZ2mDevice(deviceUid, deviceName, deviceType, deviceAttrsStr, ieeeAddress, numberEndpoints, mapClusters)));
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -59: {
                        switch (action) {
                            case 1: {
                                // The eid finds the device row; the reply uses its stored uuid
                                // plus a status byte and a sub-status, which are read only after a
                                // callback has been found.
                                int eid = messageReader.readEid();
                                DeviceEntity item = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "eid", eid);
                                if (item != null) {
                                    AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, false);
                                    if (ackReplyCallback == null) {
                                        ILogR.D(logTag, "Not found AckReplyStatus");
                                        return;
                                    }
                                    ackReplyCallback.onReply(new DeviceAvailableEvent(item.getUuid(), messageReader.readByte(), messageReader.readSubStatus()));
                                    break;
                                }
                                ILogR.D(logTag, "Not found device with eid", eid);
                                break;
                            }
                            case 2: {
                                // The learn ack is parsed before the callback lookup, so a frame
                                // without one returns without touching any pending callback.
                                IrLearnAck irLearnAck = messageReader.readIrLearnAck();
                                if (irLearnAck == null) {
                                    return;
                                }
                                AckReplyCallback irLearnStatus = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (irLearnStatus == null) {
                                    return;
                                }
                                irLearnStatus.onReply(irLearnAck);
                                break;
                            }
                            case 4: {
                                ILogR.D(logTag, "protocol_detected: ", ByteUtil.bytesToHex(payload));
                                // Protocol info, attributes and an optional learn ack are read in
                                // this order and logged before any of them is checked for null.
                                int[] protocolInfo = messageReader.readProtocolInfo();
                                int[] dataAttrs = messageReader.readAttrs();
                                IrLearnAck irLearnStatus = messageReader.readIrLearnAck();
                                ILogR.D(logTag, "protocolInfo or attr"
                                        , Arrays.toString(protocolInfo)
                                        , Arrays.toString(dataAttrs)
                                        , getGson().toJson(irLearnStatus));

                                // Without protocol info the branch ends before the callback is
                                // looked up, so no reply is sent.
                                if (protocolInfo == null) {
                                    break;
                                }
                                ArrayList<int[]> dataAttrArr = new ArrayList<>();
                                if (dataAttrs != null) {
                                    // One attribute-info entry is read per attribute value,
                                    // stopping at the first null, so dataAttrArr can be shorter
                                    // than dataAttrs.
                                    for (int i = 0; i < dataAttrs.length; i++) {
                                        int[] dataArr = messageReader.readAttrInfo();
                                        if (dataArr == null) {
                                            break;
                                        }
                                        dataAttrArr.add(dataArr);
                                    }
                                }
                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (ackReplyCallback == null) {
                                    ILogR.D(logTag, "irLearnStatus2 null");
                                    return;
                                }
                                // A frame without a learn ack still gets a reply, built on an
                                // empty IrLearnAck.
                                if (irLearnStatus == null) {
                                    irLearnStatus = new IrLearnAck();
                                }
                                IoTIrProtocolInfo ioTIrProtocolInfo = new IoTIrProtocolInfo();
                                // Only elements 2 and 4 of protocolInfo are used, as device type
                                // and manufacturer. The irp number is read last, after all
                                // attribute infos.
                                ioTIrProtocolInfo.setDeviceType(protocolInfo[2]);
                                ioTIrProtocolInfo.setManufacturer(protocolInfo[4]);
                                ioTIrProtocolInfo.setAttrs(dataAttrs);
                                ioTIrProtocolInfo.setAttrInfos(dataAttrArr);
                                int ir = messageReader.readNumber();
                                ioTIrProtocolInfo.setIrp(ir);
                                irLearnStatus.setProtocolInfo(ioTIrProtocolInfo);
                                irLearnStatus.setIrp(ioTIrProtocolInfo.getIrp());
                                ackReplyCallback.onReply(irLearnStatus);
                                ILogR.D(logTag, "IR_PROTOCOL_DETECTED ", ioTIrProtocolInfo.getIrp());
                                break;
                            }
                            case 5: {
                                ILogR.D(logTag, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw", ByteUtil.bytesToHex(payload));
                                IrLearnAck irLearnAck = messageReader.readIrLearnAck();
                                if (irLearnAck == null) {
                                    return;
                                }
                                AckReplyCallback irLearnStatus = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (irLearnStatus == null) {
                                    return;
                                }
                                irLearnStatus.onReply(irLearnAck);
                                ILogR.D(logTag, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -16: {
                        String deviceId1;
                        switch (action) {
                            case -61: {
                                ILogR.D(logTag, "NOTIFY_MSG:MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT");
                                // Fields are read only when a callback waits on this sequence, and
                                // a reply goes out only if hex id, account id and name are all
                                // non-null.
                                AckStatusCallback callback = getAckManager().getCallback(sequence, AckStatusCallback.class, false);
                                if (callback != null) {
                                    String pairingHexId = messageReader.readHexId();
                                    String spotifyId = messageReader.readIdString();
                                    String spotifyName = messageReader.readText();
                                    ILogR.D(logTag, "NOTIFY_MSG:spotifyId", spotifyId, "pairingHexId", pairingHexId, "spotifyName", spotifyName, "ackStatusCallback != null", callback != null);
                                    if (pairingHexId != null && spotifyId != null && spotifyName != null) {
                                        ((AckReplyCallback)callback).onReply(new SpotifyLinkReply(pairingHexId, spotifyId, spotifyName));
                                    }
                                }
                                break;
                            }
                            case -16: {
                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___METHOD");
                                // Feature replies are not matched by sequence. The board eid maps
                                // to a device id, and the callback is found by device id, feature
                                // id and method name joined with underscores: device "d1", feature
                                // 3 and method "on" give "d1_3_on".
                                int boardId = messageReader.readEid();
                                deviceId1 = AppContext.getDeviceIdByEid(boardId);
                                if (deviceId1 != null) {
                                    int featureId = messageReader.readFeatureId();
                                    String featureSKU = messageReader.readMethodName();
                                    AckStatusCallback callback = getAckManager().getCallback(deviceId1 + "_" + featureId + "_" + featureSKU, AckStatusCallback.class, true);
                                    if (callback instanceof FeatureMethodHolder) {
                                        FeatureMethodHolder holder = (FeatureMethodHolder) callback;
                                        // The holder has to name the same id as the frame's
                                        // feature id; otherwise nothing more is read or reported.
                                        if (holder.getMethodId() == featureId) {
                                            FeatureMethodRequestCallback reqCallback = holder.getCallback();
                                            byte callbackType = messageReader.readByte();
                                            // Callback type 0 fills the request callback's fields
                                            // from the frame. Type 1 carries parameters that
                                            // become the feature's stored JSON state, creating a
                                            // record for the device and feature when none exists.
                                            // Any other type reads nothing more.
                                            if (callbackType == 0){
                                                messageReader.fillFieldsFrom(reqCallback);
                                            } else if (callbackType == 1) {
                                                JsonPayload params = new JsonPayload();
                                                params.reset();
                                                if (messageReader.dispatchParams(params)) {
                                                    JSONObject objState = params.toObject();
                                                    FeatureRecord feature = (FeatureRecord) AppContext.getDb().getItem(FeatureRecord.class,
                                                            DbColumns.DEVID_ID,
                                                            new Object[] { deviceId1, featureId });
                                                    if (feature == null) {
                                                        feature = new FeatureRecord();
                                                        feature.setDevId(deviceId1);
                                                        feature.setId(featureId);
                                                    }
                                                    feature.setState(objState.toString());
                                                    AppContext.getDb().insertOrReplace(feature);
                                                    ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___METHOD is state", objState.toString());
                                                }
                                            }
                                            // The request callback hears of success only when the
                                            // holder's session matches the current SDK session;
                                            // state from type 1 has already been saved either way.
                                            if (holder.matchesSession(SmartSdk.getSessionId())) {
                                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___METHOD is same session");
                                                reqCallback.onSuccess(featureId, featureSKU);
                                            } else {
                                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___METHOD is not same session");
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case -15: {
                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___INFOS");
                                // Each feature-info record is read into a fresh FeatureRecord,
                                // given the device id and any parameters as JSON state, saved and
                                // added to the list. A new object per iteration keeps the list
                                // entries distinct.
                                ArrayList<FeatureRecord> featureRecords = new ArrayList<>();
                                int boardRid = messageReader.readEid();
                                String deviceId = AppContext.getDeviceIdByEid(boardRid);
                                if (deviceId != null) {
                                    JsonPayload recordParams = new JsonPayload();
                                    FeatureRecord initialRecord = new FeatureRecord();

                                    while (messageReader.readFeatureInfoInto(initialRecord)) {

                                        recordParams.reset();
                                        initialRecord.setDevId(deviceId);
                                        if (messageReader.dispatchParams(recordParams)) {
                                            JSONObject stateObj = recordParams.toObject();
                                            initialRecord.setState(stateObj.toString());
                                        }
                                        AppContext.getDb().insertOrReplace(initialRecord);
                                        featureRecords.add(initialRecord);

                                        initialRecord = new FeatureRecord();
                                    }
                                    // The listener gets the list even when it is empty. The ack
                                    // key is the device id followed by "pingFeatureList" with no
                                    // separator, e.g. "d1pingFeatureList".
                                    getDeviceListener().onFeatureList(deviceId, featureRecords);
                                    AckStatusCallback ackStatus = getAckManager().getCallback(deviceId + "pingFeatureList", AckStatusCallback.class);
                                    if (ackStatus != null) {
                                        ackStatus.onStatus(ackStatus.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
                                    }
                                    break;
                                }
                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___ADDON_CURRENTS:Notfound device");
                                break;
                            }
                            case -14:
                            case -13: {
                                // Both -14 and -13 store the feature state, creating the record if
                                // needed and saving it even when no parameters were dispatched;
                                // only -14 also answers the callback on this sequence.
                                int boardRid = messageReader.readEid();
                                String devId = AppContext.getDeviceIdByEid(boardRid);

                                if (devId != null) {
                                    int featureId = messageReader.readFeatureId();
                                    FeatureRecord feature = (FeatureRecord) AppContext.getDb().getItem(FeatureRecord.class,
                                            DbColumns.DEVID_ID,
                                            new Object[] { devId, featureId });
                                    if (feature == null) {
                                        feature = new FeatureRecord();
                                        feature.setDevId(devId);
                                        feature.setId(featureId);
                                    }

                                    JsonPayload fetchParams = new JsonPayload();
                                    fetchParams.reset();
                                    if (messageReader.dispatchParams(fetchParams)) {
                                        JSONObject state = fetchParams.toObject();
                                        feature.setState(state.toString());
                                        ILogR.D(logTag, "STATUS_NOTIFY:featureState", state.toString());
                                    }
                                    AppContext.getDb().insertOrReplace(feature);
                                    if (action == -14) {
                                        ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___STATE");
                                        AckStatusCallback callback = getAckManager().getCallback(sequence, AckStatusCallback.class, true);
                                        if (callback != null) {
                                            ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___STATE");
                                            callback.onStatus(callback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
                                        }
                                    }
                                }
                                break;
                            }
                            case -6:
                            case -5: {

                                // -6 reports installing and -5 not; both update the stored load
                                // and active status when feature info is present.
                                boolean isInstalling = action == -6;
                                ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___ADDON_INSTALLING:", isInstalling);
                                int boardRid = messageReader.readEid();
                                String devId = AppContext.getDeviceIdByEid(boardRid);
                                if (devId != null) {
                                    int featureId = messageReader.readFeatureId();
                                    String featureSKU = messageReader.readText();
                                    IoTFeatureInfo featureInfo = messageReader.readFeatureInfo();
                                    if (featureInfo != null) {
                                        FeatureRecord feature = (FeatureRecord) AppContext.getDb().getItem(FeatureRecord.class,
                                                DbColumns.DEVID_ID,
                                                new Object[] { devId, featureId });
                                        if (feature == null) {
                                            feature = new FeatureRecord();
                                            feature.setDevId(devId);
                                            // A new record takes its id and name from featureInfo,
                                            // while the lookup above used the frame's featureId.
                                            feature.setId(featureInfo.getId());
                                            feature.setName(featureInfo.getName());
                                        }
                                        feature.setLoadStatus(featureInfo.getLoadStatus());
                                        feature.setActiveStatus(featureInfo.getActiveStatus());
                                        JsonPayload fetchParams = new JsonPayload();
                                        fetchParams.reset();
                                        if (messageReader.dispatchParams(fetchParams)) {
                                            JSONObject logs = fetchParams.toObject();
                                            feature.setState(logs.toString());
                                        }
                                        AppContext.getDb().insertOrReplace(feature);
                                    }
                                    // The final unsigned byte is read when this call runs, after
                                    // featureInfo and any parameters; when featureInfo is null the
                                    // parameters are skipped, so this byte is read right after it.
                                    getDeviceListener().onFeatureInstalling(devId, featureId, isInstalling, featureSKU, messageReader.readUByte());
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (action) {
                            case 2:
                            case 3:
                            case 4: {
                                // Actions 2 to 4 pass the state reader the callback on this
                                // sequence, which may be null.
                                ILogR.D(logTag, "STATUS_NOTIFY:STATE_DEVICE_ATTR after ping state", sequence, ByteUtil.bytesToHex(payload));
                                AckStatusCallback callback = getAckManager().getCallback(sequence, AckStatusCallback.class, true);
                                messageReader.readAttrState(getDeviceListener(), callback);
                                break;
                            } case 5: {
                                ILogR.D(logTag, "STATUS_NOTIFY:STATE_DEVICE_SENSORLOG");
                                messageReader.readSensorData(getDeviceListener());
                                break;
                            } case 6: {
                                messageReader.readCounter();
                                break;
                            } case 8: {
                                ILogR.D(logTag, "processByteMessage:STATE___DEVICE_RPT", ByteUtil.bytesToHex(payload));
                                messageReader.readStateReport(getDeviceListener());
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        switch (action) {
                            case 2: {
                                // The waiting callback is keyed by the device MAC in upper case,
                                // so "a1:b2" in the frame looks up "A1:B2"; an unparsed frame ends
                                // the branch without a lookup.
                                WifiDeviceInfo wifiDeviceInfo = messageReader.readWifiDeviceInfo();
                                ILogR.D(logTag, "replyWifiDeviceWaitingCfgAck", getGson().toJson(wifiDeviceInfo));
                                if (wifiDeviceInfo == null) {
                                    break;
                                }
                                //Status notify by MacDevId
                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(wifiDeviceInfo.getMac().toUpperCase(), AckReplyCallback.class, true);
                                if (ackReplyCallback == null){
                                    return;
                                }
                                ackReplyCallback.onReply(wifiDeviceInfo);
                                break;
                            }
                            case 113:
                            case 114: {
                                // Actions 113 and 114 carry a self-test result; a frame that does
                                // not parse ends the branch before any callback is looked up.
                                SelfTestReply result = messageReader.readSelfTestReply();
                                if (result == null) {
                                    ILogR.D(logTag, "replySelfTestResult failure by null");
                                    return;
                                }
                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (ackReplyCallback == null) {
                                    return;
                                }
                                ackReplyCallback.onReply(result);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 11: {
                        switch (action) {
                            case -1: {
                                ILogR.D(logTag, "STATUS_NOTIFY:SMART_CHECK_SYNC");
                                // Sync check: registers a listener that pushes confirmed rules
                                // back to devices. ids[0] maps to an object id and then to the
                                // device ids used by the sync* methods. Passing a null callback
                                // means no ack is registered for these frames.
                                messageReader.registerItemCfmListener(new MsgBlockNotifyReader.ItemCfmListener() {
                                    @Override
                                    public void onIrItemCfm(IrCfmRecord irCfm, int ruleId, int[] ids, int enable) {
                                        int[] deviceIds = AppContext.getDeviceIds(AppContext.getObjId(ids[0]));
                                        // An enable flag of 0 sends only the short rule-and-target
                                        // frame; otherwise the full IR command list is sent.
                                        if (enable == 0) {
                                            syncSmartCmdEnable(deviceIds, ruleId, null);
                                        } else {
                                            syncSmartCmdToDevice(deviceIds, irCfm, ruleId, null);
                                        }
                                    }

                                    @Override
                                    public void onSensorItemCfm(SensorCfmRecord sensorCfm, int ruleId, int[] ids, int enable) {

                                        int[] deviceIds = AppContext.getDeviceIds(AppContext.getObjId(ids[0]));
                                        // An enable flag of 0 deletes the sensor rule. Otherwise
                                        // the trigger is rebuilt from the stored smart device and
                                        // the base config that shares its smart id and other type.
                                        if (enable == 0) {
                                            syncSmartCmdDelete(deviceIds, ruleId, null);
                                        } else {
                                            SmartDeviceRecord smartDevice = (SmartDeviceRecord) AppContext.getDb().getItem(SmartDeviceRecord.class, "uuid", sensorCfm.getSmartId());
                                            SensorCfmRecord baseCfm = (SensorCfmRecord) AppContext.getDb()
                                                    .getItem(SensorCfmRecord.class,
                                                            DbColumns.SMARTID_OTHERTYPE,
                                                            new Object[]{sensorCfm.getSmartId(), sensorCfm.getOtherType()});
                                            syncTriggerToDevice(deviceIds, smartDevice, sensorCfm, baseCfm, null);
                                        }
                                    }

                                });
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 15: {
                        ILogR.D(logTag, "STATUS_NOTIFY:WILE SETTING ", ByteUtil.bytesToHex(payload));
                        switch (action) {
                            case -3: {
                                // readDeviceId runs as an argument of this log call, before
                                // readByte, so removing the log line also removes that read.
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE deviceId ", messageReader.readDeviceId(),sequence);
                                byte versionType = messageReader.readByte();
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE versionType ", (int) versionType);
                                byte[] wileVersion = messageReader.readBytes();
                                AckReplyCallback ackReplyCallback = getAckManager().getCallback(sequence, AckReplyCallback.class, true);
                                if (ackReplyCallback != null) {
                                    // The version bytes are turned into text with the platform's
                                    // default charset.
                                    ackReplyCallback.onReply(new WileVersionReply(new String(wileVersion)));
                                }
                                break;
                            } case -2: {
                                // Status byte, device id and progress word are read in that order
                                // and passed to the status listener; no callback is involved.
                                byte status = messageReader.readByte();
                                String deviceUid = messageReader.readDeviceId();
                                int progress = messageReader.readWord();
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE OTA_PROGRESS_INFO ", ByteUtil.bytesToHex(payload));
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE status ", status);
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE deviceId ", deviceUid);
                                ILogR.D(logTag, "STATUS_NOTIFY:WILE progress ", progress);
                                statusListener.onOtaProgress(deviceUid, status, progress);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 14:
            case 15: {
                // Repeat-ack frames: only setBlock runs here, with no parseLongBlock. Type 14
                // reports success and 15 failure.
                ILogR.D(logTag, "REP_ACK_NOTIFY:", String.format("%02x", cmdType));
                messageReader.setBlock(accessKey, sequence, readPos, payload);
                String hexId = messageReader.readHexId();
                AckStatusCallback callback = getAckManager().getCallback(sequence, AckStatusCallback.class, false);
                if (callback == null) {
                    ILogR.D(logTag, "REP_ACK_NOTIFY:ackStatus not found , ", sequence);
                    return;
                }
                // A callback marked for clearing is removed from the ack manager by its ack id
                // before it is notified.
                if (callback.isClear()) {
                    getAckManager().removeCallback(callback.getAckId());
                }
                // With a hex id, only reply callbacks get an AckResultReply and plain status
                // callbacks get nothing; without one, the result code is read and sent with the
                // success or failure status.
                if (hexId != null) {
                    if (callback instanceof AckReplyCallback) {
                        ILogR.D(logTag, "wtf here");
                        AckResultReply reply = new AckResultReply(hexId, cmdType == 14);
                        ((AckReplyCallback) callback).onReply(reply);
                    }
                    break;
                }
                int resultCode = messageReader.readNumber();
                ILogR.D(logTag, "wtf here : success :", cmdType == 14, resultCode);
                callback.onStatus(callback.getAckId(),
                        cmdType == 14 ? IoTAckStatus.RepliedStatusSuccess : IoTAckStatus.RepliedStatusFailure,
                        resultCode);
                break;
            }
            default:
                break;
        }
    }
}

    /**
     * Sends an IR rule's command list to the device at ids[1]. The header takes the rule id,
     * ids[0], ids[1], ids[3], the filter and the command count, followed by one int array per
     * command.
     */
    protected void syncSmartCmdToDevice(int[] ids, IrCfmRecord irCfm, int ruleId, AckStatusCallback callback) {
        synchronized (lock) {
            int seq = nextSeq();
            commandBuilder.begin((byte) 10, (byte) 11, (byte) 14, seq).writeSmartCmdHeader(ruleId, ids[0], ids[1], ids[3], irCfm.getFilter(), irCfm.getCmds().size());
            for (Map.Entry entry : irCfm.getCmds().entrySet()) {
                IoTTargetCmd value = (IoTTargetCmd) entry.getValue();
                int[] cmdData = new int[value.getCmd().length + 3];
                cmdData[0] = (Integer) entry.getKey();
                cmdData[1] = value.getDelay();
                cmdData[2] = value.getReversing();
                int index = 0;
                int[] cmd = value.getCmd();
                int length = cmd.length;
                for (int i = 0; i < length; i++) {
                    cmdData[index] = cmd[i];
                    index++;
                }
                cmdData[index] = value.getReversing();
                index++;
                cmdData[index] = value.getDelay();
                index++;
                cmdData[index] = (Integer) entry.getKey();
                commandBuilder.writeInts(cmdData);
            }
            // When a callback is given, it gets the built payload and is registered under this
            // frame's sequence before sending, so the reply can be matched by processByteMessage.
            byte[] bs = commandBuilder.build();
            if (callback != null) {
                callback.setPayload(bs);
                registerCallback(seq, callback);
            }
            ILogR.D(logTag, "syncSmartCmdToDevice: ", ByteUtil.bytesToHex(bs));
            sendPayload(ids[1], bs, false);
        }
    }

    /**
     * Sends a frame with action byte 15 naming the rule and ids[0] to the device at ids[1]; the
     * sync-check listener uses it when a rule's enable flag is 0.
     */
    protected void syncSmartCmdEnable(int[] ids, int ruleId, AckStatusCallback callback) {
        synchronized (lock) {
            int seq = nextSeq();
            commandBuilder.begin((byte) 10, (byte) 11, (byte) 15, seq).writeRuleTarget(ruleId, ids[0]);
            byte[] bs = commandBuilder.build();
            if (callback != null) {
                callback.setPayload(bs);
                registerCallback(seq, callback);
            }
            sendPayload(ids[1], bs, false);
        }
    }

    /**
     * Builds and sends a sensor trigger rule: rule index pair, trigger fields, value, an optional
     * extra condition, an optional linked device, then time config and time job, in that order.
     */
    protected void syncTriggerToDevice(int[] ids, SmartDeviceRecord smartDevice, SensorCfmRecord sensorCfm, SensorCfmRecord baseCfm, AckStatusCallback callback) {
        synchronized (lock) {
            int seq = nextSeq();
            commandBuilder.begin((byte) 10, (byte) 11, (byte) 6, seq);
            // With no base config the base index is 0. Example: own index 5 and base 2 give (5, 2)
            // for type 0 and (2, 5) for any other type.
            int baseIndex = baseCfm != null ? baseCfm.getRuleIndex() : 0;
            if (sensorCfm.getType() == 0) {
                commandBuilder.writeRulePair(sensorCfm.getRuleIndex(), baseIndex);
            } else {
                commandBuilder.writeRulePair(baseIndex, sensorCfm.getRuleIndex());
            }
            ILogR.D("syncTriggerToDevice: ", getGson().toJson(smartDevice));
            commandBuilder.writeTrigger(sensorCfm.getType(), smartDevice.getIndex(), smartDevice.getType(), smartDevice.getSubType(), ids[0], sensorCfm.getElm(), sensorCfm.getCondition(),
                    sensorCfm.getCfm());
            commandBuilder.writeValue(sensorCfm.getValue());
            // The extra condition and its value are written only when valueExt is set.
            if (sensorCfm.getValueExt() != null) {
                commandBuilder.writeExtCondition(sensorCfm.getElmExt(), sensorCfm.getConditionExt());
                commandBuilder.writeValue(sensorCfm.getValueExt());
            }
            // The linked device's eid is written with its root's eid; when the root uuid has no
            // row, the device stands as its own root, and a base device with no row writes
            // nothing.
            if (baseCfm != null) {
                DeviceEntity device = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", baseCfm.getDevId());
                if (device != null) {
                    DeviceEntity rootDevice = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", device.getRootUuid());
                    if (rootDevice == null) {
                        rootDevice = device;
                    }
                    commandBuilder.writeLinkedDevice(device.getEid(), rootDevice.getEid(), baseCfm.getElm());
                }
            }
            commandBuilder.writeTimeCfg(sensorCfm.getTimeCfg());
            commandBuilder.writeTimeJob(sensorCfm.getTimeJob());
            byte[] bs = commandBuilder.build();
            ILogR.D("syncTriggerToDevice: payload", ByteUtil.bytesToHex(bs));
            if (callback != null) {
                callback.setPayload(bs);
                registerCallback(seq, callback);
            }
            sendPayload(ids[1], bs, false);
        }
    }

    /**
     * Same frame layout as syncSmartCmdEnable but with action byte 7; the sync-check listener uses
     * it to delete a sensor rule.
     */
    protected void syncSmartCmdDelete(int[] ids, int ruleId, AckStatusCallback callback) {
        synchronized (lock) {
            int seq = nextSeq();
            commandBuilder.begin((byte) 10, (byte) 11, (byte) 7, seq);
            commandBuilder.writeRuleTarget(ruleId, ids[0]);
            byte[] bs = commandBuilder.build();
            if (callback != null) {
                callback.setPayload(bs);
                registerCallback(seq, callback);
            }
            sendPayload(ids[1], bs, false);
        }
    }

    /**
     * Null until connectMqtt, and again after signOutInternal or stop; the publish, ready and
     * keep-alive paths check for null before using it.
     */
    private IoTMqttHandler mqttHandler;

    @Override
    public void run() {
        super.run();
        ILogR.D(logTag, "AppID:" + getAppId());
        AppConfig.getInstance().setBoolean("service_start", true);
        commandBuilder.setSource(getSource());
    }

    @Override
    protected void signOutInternal() {
        ILogR.D(logTag, "signOutInternal");
        // The status drops to ConnectionLost, so the next Connected after a new login goes through
        // the default branch of connectionCallback and resubscribes. The handler is closed and
        // dropped, so connectMqtt fetches a fresh one and registers the callback again, and the
        // keep-alive chain ends at its next run.
        super.signOutInternal();
        signedOut = true;
        mqttStatus = IoTMqttStatus.ConnectionLost;
        resetState();
        if (mqttHandler != null) {
            mqttHandler.close();
            mqttHandler = null;
        }
    }

    @Override
    protected boolean publishMessage(String topic, byte[] payload) {
        // Returns false instead of throwing before connectMqtt or after sign-out or stop.
        if (mqttHandler == null) {
            return false;
        }
        return mqttHandler.publishMsg(topic, payload, false);
    }

    @Override
    protected boolean publishRetainedMessage(String topic, byte[] payload) {
        // Same as publishMessage, except that the broker is asked to keep the message as retained.
        if (mqttHandler == null) {
            return false;
        }
        return mqttHandler.publishMsg(topic, payload, true);
    }


    @Override
    protected IoTMqttHandler getMqttHandler() {
        return mqttHandler;
    }

    @Override
    public boolean isMqttReady() {
        if (mqttHandler != null) {
            return mqttHandler.isReady();
        }
        return false;
    }

    /**
     * Keep-alive period in milliseconds: 30 seconds.
     */
    private final long keepAliveIntervalMs = 30000L;

    private IoTRunnableHandler runnableHandler;
    /**
     * Asks the handler to restore the link only when it reports not ready, then schedules itself
     * again; once mqttHandler is null the chain stops.
     */
    private final Runnable keepAliveTask = () -> {
        if (mqttHandler != null) {
            if (!mqttHandler.isReady()) {
                mqttHandler.checkKeepConnection();
            }
            scheduleKeepAlive();
        }
    };

    private void scheduleKeepAlive() {
        // Removing first leaves a single pending task, even when connectMqtt runs several times.
        runnableHandler.removeCallbacks(keepAliveTask);
        runnableHandler.postDelayed(keepAliveTask, keepAliveIntervalMs);
    }

    @Override
    protected void connectMqtt() {

        String mqttDomain = AppContext.getMqttDomain();
        String mqttHost = AppContext.getMqttHost();
        int mqttPort = AppContext.getMqttPort();
        String mqttUsername = AppContext.getMqttUsername();
        // The platform handler is fetched and the connection callback registered once per handler
        // object; later calls reuse them.
        if(mqttHandler==null){
            mqttHandler = IoTPlatform.getServiceMqttHandler();
            mqttHandler.registerConnectionCallback(connectionCallback);
        }
        // The MQTT user id joins partner id and user id with an underscore, so "p1" and "u9" give
        // "p1_u9"; the password is the sync session token.
        String mqttUserId = AppContext.getPartnerId() + "_" + AppContext.getUserId();
        String mqttPassword = getSyncManager().getSession().getToken();


        boolean usesLocalChannel = isLocalMode();
        int localOs;
        String clientId;
        if (usesLocalChannel) {
            // map the local device OS type to the client id OS byte
            switch (getLocalDevice().getDeviceConfiguration().getOsType()) {
                case 1: {
                    localOs = 96;
                    break;
                } case 64:
                  case 66:{
                    localOs = 124;
                    break;
                } case 128:
                  case 136: {
                    localOs = 112;
                    break;
                } case 129: {
                    localOs = 113;
                    break;
                } case 130: {
                    localOs = 114;
                    break;
                } case 140: {
                    localOs = 115;
                    break;
                } default: {
                    localOs = 32;
                    break;
                }
            }
            // The local client id is an underscore, the OS byte as hex, an underscore, the local
            // device MAC and an underscore, then the app version as short hex, the SDK version
            // byte as hex and a fixed "00". OS types not listed above use 32.
            clientId = "_" + ByteUtil.byteToHex( ByteUtil.getUByte(localOs)) + "_" + getLocalDevice().getLocalDevMac()+ "_";
            clientId=clientId+ByteUtil.getShortHex(SmartSdk.APP_VERSION);
            clientId=clientId+ByteUtil.byteToHex( ByteUtil.getUByte(SmartSdk.SDK_VERSION));
            clientId= clientId+ "00";
        } else {
            // Outside local mode the OS byte is 1 and the app id takes the MAC's place; the
            // version suffix is built the same way.
            clientId = "_" + ByteUtil.byteToHex( ByteUtil.getUByte(1)) + "_" + getAppId() + "_";
            clientId=clientId+ByteUtil.getShortHex(SmartSdk.APP_VERSION);
            clientId=clientId+ByteUtil.byteToHex( ByteUtil.getUByte(SmartSdk.SDK_VERSION));
            clientId= clientId+ "00";
        }
        ILogR.D(new Object[] { logTag, "connectMqtt:mqttUserId", mqttUserId });
        // The broker address is an ssl URI made of host, a dot, the domain, a colon and the port;
        // the outcome arrives later through connectionCallback.
        mqttHandler.connect(
                clientId,
                "ssl://" + mqttHost + "." + mqttDomain + ":" + mqttPort,
                mqttUserId,
                mqttPassword,
                mqttUsername
        );

        // Starts or restarts the 30-second keep-alive chain for this connection.
        scheduleKeepAlive();
    }

    /**
     * Asks the handler to check its connection at once; does nothing before connectMqtt or after
     * sign-out or stop.
     */
    public void checkConnection() {
        if (mqttHandler != null) {
            mqttHandler.checkKeepConnection();
        }
    }

    @Override
    public String getPartnerId() {
        // Falls back to the stored "app_partner_id" config value when the context has none; the
        // result can still be null.
        String id = AppContext.getPartnerId();
        if (id == null) {
            id = AppConfig.getInstance().getString("app_partner_id", null);
        }
        return id;
    }

    boolean signedOut = true;
    IoTRunnableHandler syncHandler;
    /**
     * Uses two separate handlers, one for the delayed sync check and one for keep-alive, so
     * cancelling one task leaves the other scheduled.
     */
    public SmartMqttService() {
        syncHandler = IoTPlatform.facRunnableHandler();
        runnableHandler = IoTPlatform.facRunnableHandler();
    }

    @Override
    public void onMqttOnlineChanged(boolean isOnline) {
        // Only going online subscribes: to this app's topics, to the user's state report topic and
        // to other user-level topics. In MQTT "+" matches exactly one level, so the user-level
        // wildcard does not cover "rpt/state", which needs its own filter.
        if (isOnline) {
            mqttHandler.subcribeTopic(getTopicPrefix() + "/"+AppContext.getPartnerId()+"/app/"+AppContext.getUserId() + "/" + getAppId() + "/+", messageCallback);
            mqttHandler.subcribeTopic(getTopicPrefix() + "/"+AppContext.getPartnerId()+"/usr/"+AppContext.getUserId() + "/rpt/state", messageCallback);
            mqttHandler.subcribeTopic(getTopicPrefix() + "/"+AppContext.getPartnerId()+"/usr/"+AppContext.getUserId() + "/+", messageCallback);

            // Records when the service last came online, in milliseconds since the epoch.
            AppConfig.getInstance().setLong("last_announce_im_online", new Date().getTime());

            // A pending check is cancelled first, so several online events in quick succession
            // produce one sync check, two seconds after the last of them.
            syncHandler.removeCallbacks(checkSyncTask);
            syncHandler.postDelayed(checkSyncTask, 2000L);
            ILogR.D(logTag, "ApiGetStatesByLocation starting");

        }
        // The status listener hears of both online and offline changes.
        statusListener.onConnectionChanged(isOnline);
    }

    /**
     * Each run uses a new listener whose completion tells the sync manager the sync has finished.
     */
    Runnable checkSyncTask = () -> getSyncManager().checkSync(new MqttCheckSyncListener(this), false, true);

    /**
     * Shared frame builder; the sync* methods call begin and build on it while holding lock.
     */
    private CommandBuilder commandBuilder = new CommandBuilder();

    @Override
    public void stop() {
        ILogR.D(new Object[] { logTag, "onDestroy", new Date().getTime(), getStartTime() });
        // Disconnects and drops the handler, cancels the keep-alive task and clears the
        // service_start flag that run set, then lets the base class stop.
        if (mqttHandler != null) {
            mqttHandler.disconnect();
            mqttHandler = null;
        }
        runnableHandler.removeCallbacks(keepAliveTask);
        AppConfig.getInstance().setBoolean("service_start", false);
        super.stop();
    }

    @Override
    public boolean usesLocalChannel() {
        return false;
    }
}
