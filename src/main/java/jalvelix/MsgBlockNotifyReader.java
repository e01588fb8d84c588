/*
 * Decodes notification payloads from the inherited tagged-field reader and turns them into
 * listener callbacks, updated object states in AppContext, and rows in the AppContext database.
 * Each read method takes fields in a fixed order from the shared stream position, so callers must
 * invoke the method that matches the next payload. The state methods share one pattern: a tag-65
 * array gives the numeric object id and element id, and tag -128 arrays of attribute values follow
 * until the reader returns null. Several methods synchronize on the instance, while
 * registerItemCfmListener uses its own lock object.
 */
package jalvelix;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.utils.ByteUtil;

public class MsgBlockNotifyReader extends MsgBlockReader {
    private final String logTag = "MsgBlockNotifyReader";


    // Named readers of the notify fields, each over the tagged reader its writer matches.
    public String readHexId() { return readHexStringTag1(); }
    public int readEid() { return readShortTag64(); }
    public int readWord() { return readShortTag5(); }
    public int readNumber() { return readIntTag6(); }
    public String readText() { return readRawStringTag2(); }
    public String readIdString() { return readStringByTag(); }
    public String readDeviceHexId() { return readHexStringTag3(); }
    public String readDeviceId() { return readUuidTag3(); }
    public int readFeatureId() { return readShortTag80(); }
    public String readMethodName() { return readStringTag39(); }
    public int readProductId() { return readIntTag38(); }
    public String readModel() { return readStringTagMinus112(); }
    public String readManufacturer() { return readStringTagMinus111(); }
    public byte[] readBytes() { return readBytesTag4(); }
    public int[] readAttrs() { return readIntArrayTag69(); }
    public int[] readRfData() { return readIntArrayTag71(); }
    public int[] readZigbeeInfo() { return readIntArrayTag72(); }
    public int[] readEndpoint() { return readIntArrayTag84(); }
    public int[] readProtocolInfo() { return readIntArrayTag93(); }
    public int[] readAttrInfo() { return readIntArrayTag94(); }
    public int readUByte() { return readUnsignedByte(); }
    public int readSubStatus() { return readUnsignedByte(); }

    /**
     * The leading 16-bit value is used as the id in the returned ack. A tag-9 block shorter than 2
     * bytes, or a missing one, yields null.
     */
    public IrLearnAck readIrLearnAck() {
        int smid = getLength16();
        // peekTag only inspects the next tag for the log, so readBytesTag9 can still match it.
        ILogR.D(logTag, "readNotifyIrDataLearned", String.format("%02x", peekTag()));
        byte[] ird = readBytesTag9();
        if(ird != null && ird.length >= 2) {
            ILogR.D(logTag, "readNotifyIrDataLearned : irp", smid, "ird", Arrays.toString
                    (ird));
            // Holds one value per two bytes, rounded up: 4 bytes give 2 values and 5 bytes give 3.
            int[] irds = new int[ird.length % 2 == 0 ? ird.length / 2 : ird.length / 2 + 1];
            int count = 0;
            int i = 0;
            // An odd byte count pairs the first byte alone with a zero byte, so the rest divides
            // evenly. For 5 bytes b0..b4 the result is getUShort(0,b0), getUShort(b1,b2),
            // getUShort(b3,b4).
            if(ird.length % 2 != 0) {
                irds[count++] = ByteUtil.getUShort((byte) 0, ird[i++]);
            }
            for(; i < ird.length; i += 2) {
                ILogR.D(logTag, "readNotifyIrDataLearned : i= ", i);
                if(i + 1 >= ird.length) {
                    irds[count] = ByteUtil.getUShort((byte) 0, ird[i]);
                    ILogR.D(logTag, "readNotifyIrDataLearned 1: i= ", ird[i]);
                }
                else {
                    irds[count] = ByteUtil.getUShort(ird[i], ird[i + 1]);
                    ILogR.D(logTag, "readNotifyIrDataLearned : i= ", ird[i], " i+1= ", ird[i + 1]);

                }
                ILogR.D(logTag, "readNotifyIrDataLearned : ird", irds[count]);
                count++;
            }
            ILogR.D(logTag, "readNotifyIrDataLearned : ReplyLearnIrAck: ", Arrays.toString(irds));
            return new IrLearnAck(smid, irds);
        }
        return null;
    }

    /**
     * Returns null for an object id that AppContext does not know. In that case none of the -120
     * entries are read, and they remain in the stream.
     */
    public AttrStatesMap readCounter() {
        int objId = readShortTag64();
        ILogR.D(logTag, "");
        if(AppContext.getObjState(objId) != null) {
            int tag;
            HashMap<Integer, int[]> attrStatesMap = new HashMap<>();
            // Each tag -120 entry holds a length byte, a byte count, a 2-byte attribute id, then
            // 16-bit state values.
            for(tag = peekTag(); tag == -120; tag = peekTag()) {
                skipLengthByte();
                int states = readUnsignedByte();
                //minus the 2-byte id, two bytes per state
                int size = Math.max(states - 2, 0) / 2;
                //read attr id
                int attrId = readUShort();
                //read states data
                int[] as = new int[size];
                for(int i = 0; i < as.length; i++) {
                    as[i] = readUShort();
                }
                // A repeated attribute id replaces the array stored for it earlier.
                attrStatesMap.put(attrId, as);
            }
            return new AttrStatesMap(attrStatesMap);
        }else {
            ILogR.D(logTag, "not foud objstate of ", objId);
        }
        return null;
    }

    public WifiDeviceInfo readWifiDeviceInfo() {

        // The four fields are read strictly in this order: device name, id, mac, then a 16-bit
        // type.
        WifiDeviceInfo di = new WifiDeviceInfo();
        //devName, deviceid, mac, dtype
        String devName = readHexStringTag1();
        String deviceId = readStringByTag();
        String mac = readRawStringTag2();
        // The type is taken from the 16-bit reader used elsewhere for ids, not from a tagged
        // field.
        int dtype = getLength16();

        // The device name is stored lowercased.
        di.setDevName(devName.toLowerCase());
        di.setDeviceId(deviceId);
        di.setMac(mac);
        di.setDtype(dtype);
        return di;

    }

    public SelfTestReply readSelfTestReply() {
        SelfTestReply stReply = new SelfTestReply();
        // Success is set before any field is read, and nothing below changes it.
        stReply.setSuccess(true);

        Map<String, IoTSelfTestResult> stMap = new HashMap<>();

        int[] eidElm = readIntArrayTag65();
        while(eidElm != null) {

            // Results are keyed by the string object id. Several element groups of one object
            // therefore add into a single IoTSelfTestResult.
            String objStateId = AppContext.getObjId(eidElm[0]);
            IoTSelfTestResult stResult = stMap.get(objStateId);
            // For an unknown object stResult stays null. Its attribute arrays are still read
            // below, which keeps the stream aligned, but they are dropped.
            if(stResult == null && objStateId != null) {
                stResult = new IoTSelfTestResult();
                stMap.put(objStateId, stResult);
            }
            int eleId = eidElm[1];

            int[] attrState = readIntArrayTagMinus128();
            while(attrState != null) {
                if(stResult != null) {
                    stResult.addAttrValue(eleId, attrState);
                }

                attrState = readIntArrayTagMinus128();
            }

            eidElm = readIntArrayTag65();
        }
        stReply.setResults(stMap);
        return stReply;
    }

    /**
     * The type argument is 0 when no stored record exists, and the record passed is then null. It
     * is 1 when the stored cfm differs from the incoming value.
     */
    public interface ItemCfmListener {
        void onIrItemCfm(IrCfmRecord irCfmRData, int irp, int[] eid, int type);

        void onSensorItemCfm(SensorCfmRecord sensorCfmRData, int irp, int[] eid, int type);
    }

    /**
     * Serializes the stream reads in registerItemCfmListener only. The synchronized methods lock
     * on the instance, not on this object.
     */
    private Object lock = new Object();

    public void registerItemCfmListener(ItemCfmListener itemCfmListener) {
        // The 16-bit value is the smart id looked up under "smid". When no smart matches, none of
        // the following entries are read.
        int irpId = getLength16();
        IoTSmart smart = (IoTSmart) AppContext.getDb().getItem(SmartDeviceRecord.class, IoTSmart.class, "smid", irpId);
        if(smart != null) {
            String uuid = smart.getUuid();
            synchronized(lock) {
                byte tag = readByte();
                // Entries continue while the next byte is 'G' or 'H'. The first other byte ends
                // the loop and is consumed by readByte.
                while(tag == 'G' || tag == 'H') {
                    int len = readUnsignedByte();
                    // The length byte counts bytes, so len/2 values are read. For example, 'H'
                    // with len 8 gives 4 values.
                    int[] eid = readIntArrayOfCount(len / 2);

                    // 'G' entries need at least 2 values and 'H' entries at least 4 before
                    // indexing. A shorter entry is still consumed but triggers no callback.
                    boolean complete = eid != null && eid.length >= (tag == 'G' ? 2 : 4);
                    String objid = complete ? AppContext.getObjId(eid[0]) : null;
                    if(complete && (uuid != null || objid != null)) {
                        if(tag == 'G') {//ir cfm
                            int val = eid[1];
                            IrCfmRecord cfmRecord = (IrCfmRecord) AppContext.getDb().getItem(IrCfmRecord
                                    .class, DbColumns.IR_CFM_WHERE, new Object[] { uuid, objid });
                            if(cfmRecord == null) {
                                itemCfmListener.onIrItemCfm(cfmRecord, irpId, eid, 0);
                            }
                            else if(cfmRecord.getCfm() != val) {
                                itemCfmListener.onIrItemCfm(cfmRecord, irpId, eid, 1);
                            }
                        }
                        else if(tag == 'H') {//sensor cfm
                            int val = eid[1];
                            int devtype = eid[2];
                            int attrtype = eid[3];
                            SensorCfmRecord sensorCfmRecord = (SensorCfmRecord) AppContext.getDb().getItem(SensorCfmRecord.class, DbColumns.SENSOR_CFM_WHERE, new
                                    Object[] { uuid, objid });
                            if(sensorCfmRecord == null) {
                                itemCfmListener.onSensorItemCfm(sensorCfmRecord, irpId, eid, 0);
                            }
                            else if(sensorCfmRecord.getCfm() != attrtype) {
                                itemCfmListener.onSensorItemCfm(sensorCfmRecord, irpId, eid, 1);
                            }

                        }

                    }
                    tag = readByte();
                }

            }
        }


    }

    /**
     * Used only to render object states into debug logs.
     */
    Gson gson = new Gson();

    public void readStateEventValue(StateEventListener def) {
        String eid_tgt = null;
        int[] eidElm = readIntArrayTag65();
        // Without a leading tag-65 array, a header of command, source id and target id comes
        // first. It is read to advance past it, and the object array is then tried again.
        if(eidElm == null) {
            //cmd, eid_s, eid_tgt
            String cmd = readHexStringTag1();
            String eid_s = readStringByTag();
            eid_tgt = readHexStringTag1();
            eidElm = readIntArrayTag65();
        }
        ILogR.D(logTag, "readNotifyStateEventValue2:eidElm", Arrays.toString(eidElm));
        while(eidElm != null) {

            IoTObjState objState = AppContext.getObjState(eidElm[0]);
            if(objState == null) {
                // an unknown object: pass over its states and read the next object
                while(readIntArrayTagMinus128() != null) { }
                eidElm = readIntArrayTag65();
                continue;
            }

            int[] attrState = readIntArrayTagMinus128();
            ILogR.D(logTag, "readNotifyStateEventValue2:blockType: ", gson.toJson
                    (objState));
            while(attrState != null) {

                ILogR.D(logTag, "readNotifyStateEventValue2: attrState", Arrays.toString(attrState));
                final int cid = eidElm[1];
                // Each attribute array is stored under its first value, the attribute id,
                // replacing any earlier array for that id on the element.
                IoTElmStateBlock elmBlock = objState.getElementState(cid);
                elmBlock.getStatesNotNull().put(attrState[0], attrState);

                // The attribute callback fires for each array as it is read. onObjStateChanged
                // below fires once per object, after all its attributes are stored.
                def.onAttrStateChanged(objState.getId(), eidElm[1], attrState);

                ILogR.D(logTag, Arrays.toString(eidElm), "stateEvt", Arrays.toString(attrState));
                attrState = readIntArrayTagMinus128();
            }
            ILogR.D(logTag, "readNotifyStateEventValue2updated", gson.toJson(objState));
            // Writes the state back under the numeric id so later lookups see the updated
            // elements.
            AppContext.putObjState(eidElm[0], objState);
            def.onObjStateChanged(objState.getId());

            // next objectState
            eidElm = readIntArrayTag65();
        }


    }

    public synchronized void readStateReportDeprecated() {
        ILogR.D(logTag, "readStateReportDeprecated");
    }

    /**
     * The payload has two phases. First come state groups of target, sync time, an object/element
     * array and attribute arrays. Then come report-option groups tagged -121. Without a leading
     * tag-1 command id, nothing else is read.
     */
    public synchronized void readStateReport(StateEventListener def) {
        ILogR.D(logTag, "readStateReport");
        String cmdId = readHexStringTag1();
        if(cmdId != null) {
            String eid_tgt = readStringByTag();
            String sync_time = readHexStringTag1();
            int[] eidElm = readIntArrayTag65();
            while(eidElm != null) {
                IoTObjState objState = AppContext.getObjState(eidElm[0]);
                IoTElmStateBlock esb = null;
                if(objState != null) {
                    esb = objState.getElementState(eidElm[1]);
                }

                int[] attr_eid_v = readIntArrayTagMinus128();
                while(attr_eid_v != null) {
                    ILogR.D(logTag, Arrays.toString(eidElm), "readStateReport:attrValue", Arrays.toString(attr_eid_v));
                    // Attribute arrays are passed on even when the object is unknown and esb is
                    // null, so every array is consumed from the stream.
                    ElmStateUpdater.updateAttrState(esb, attr_eid_v, false);
                    attr_eid_v = readIntArrayTagMinus128();
                }
                if(objState != null) {
                    AppContext.putObjState(eidElm[0], objState);
                }

                // Target and sync time are read again before each following object array. This
                // matches the repeating group layout.
                eid_tgt = readStringByTag();
                sync_time = readHexStringTag1();
                eidElm = readIntArrayTag65();
            }
            byte[] report_options_g = readBytesTagMinus121();
            //report_option
            while(report_options_g != null) {
                ILogR.D(logTag, "readStateReport:attrReportOption", Arrays.toString(report_options_g));
                // Option bytes are scanned from index 3. Each byte equal to 32 causes one tag to
                // be skipped and a raw string to be read.
                for(int i = 3; i < report_options_g.length; i++) {

                    switch(report_options_g[i]) {
                        case 32:
                            ILogR.D(logTag, "readStateReport:hasReportGoogle");
                            skipTag();
                            String reportG = readRawStringTag2();
                            break;
                    }

                }

                int objid = readShortTag64();
                // Object ids are read until the tag-64 read gives 0.
                while(objid != 0) {
                    IoTObjState objState = AppContext.getObjState(objid);

                    // Within each tag -124 array, cid[0] is the element id, index 1 is skipped,
                    // and cid[2] onward are attribute ids to report.
                    int[] cid = readIntArrayTagMinus124();
                    while(cid != null) {
                        final int cv = cid[0];
                        IoTElmStateBlock esb = null;
                        if(objState != null) {
                            esb = objState.getElementState(cv);
                            if(esb != null) {
                                for(int i = 2; i < cid.length; i++) {
                                    final int index = cid[i];
                                    // This reports the values already cached on the element, not
                                    // values carried in this payload. Attributes with no cached
                                    // array are skipped.
                                    int[] attr_eid_v = (int[]) esb.getStatesNotNull().get(index);
                                    if(attr_eid_v != null) {

                                        ILogR.D(logTag, "readStateReport:IdelmReport", objState.getId(), cv, Arrays.toString
                                                (attr_eid_v));
                                        def.onAttrStateChanged(objState.getId(), cid[0], attr_eid_v);
                                    }

                                }

                            }
                        }
                        cid = readIntArrayTagMinus124();

                    }
                    objid = readShortTag64();
                }
                report_options_g = readBytesTagMinus121();

            }
        }


    }

    public synchronized void readAttrState(StateEventListener def, AckStatusCallback callback) {
        String cmdid = readHexStringTag1();
        String eid = readHexStringTag1();
        int[] et = null;
        // The flag is declared outside the object loop. The accessory info is therefore cleared at
        // most once per call, even if several objects carry the matching attributes.
        boolean lightOfTemp = true;
        do {
            et = readIntArrayTag65();
            if(et != null) {

                IoTObjState objState = AppContext.getObjState(et[0]);
                if(objState != null) {

                    IoTElmStateBlock esb = objState.getElementState(et[1]);
                    int[] attr_eid_v = readIntArrayTagMinus128();
                    while(attr_eid_v != null) {
                        int attrId = attr_eid_v[0];
                        switch(attrId) {

                            case 46080:
                            case 46081:
                            case 46082:
                            case 46083:
                            case 46095:

                                if(lightOfTemp) {
                                    lightOfTemp = false;
                                    ILogR.D(logTag, "clearInfoAccessoryUsbDevice");
                                    // The clear runs before the first matching attribute is
                                    // applied by updateAttrState below.
                                    esb.clearInfoAccessoryUsbDevice();
                                }
                                break;
                        }
                        ElmStateUpdater.updateAttrState(esb, attr_eid_v, false);
                        attr_eid_v = readIntArrayTagMinus128();
                    }
                    //store updated state
                    ILogR.D(logTag, "syncNotifyStateDeviceEid:broadcast", gson.toJson(objState));
                    AppContext.putObjState(et[0], objState);
                    def.onObjStateChanged(objState.getId());
                }
                else {
                    // For an unknown object, its attribute arrays are read and logged only, so the
                    // next hex id lines up.
                    ILogR.D(logTag, "devId", eid, Arrays.toString(et));
                    int[] attr_eid_v = readIntArrayTagMinus128();
                    while(attr_eid_v != null) {
                        ILogR.D(logTag, "attrState", Arrays.toString(attr_eid_v));
                        attr_eid_v = readIntArrayTagMinus128();
                    }
                }
                //next state
                eid = readHexStringTag1();
            }
        }
        while(et != null);
        // Success is reported after all groups are read, whether or not any object was known.
        if(callback != null) {
            callback.onStatus(callback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
        }

    }

    public synchronized void readSensorData(StateEventListener def) {
        int[] eidData = readIntArrayTagMinus115();
        // Only a tag -115 array of exactly 7 values is handled. Its layout is [0] device eid, [1]
        // and [2] combined start time, [3] year, [4] day, [5] cp, [6] pp.
        if(eidData != null && eidData.length == 7) {
            DeviceEntity device = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "eid", eidData[0]);
            if(device != null) {

                long startTime = ByteUtil.combineShortToInt(eidData[1], eidData[2]);
                SensorDataEntity sensorDataEntity = (SensorDataEntity) AppContext.getDb().getItem(SensorDataEntity.class, DbColumns.SENSOR_DATA_WHERE, new Object[] { device
                        .getUuid(), startTime });
                // A summary row is looked up by device uuid and start time. A new one is created
                // only when none is found, and an existing row keeps its elm.
                if(sensorDataEntity == null) {
                    sensorDataEntity = new SensorDataEntity(device.getUuid(), startTime);
                    sensorDataEntity.setElm(eidData[1]);
                }
                // The summary row always has attribute 0. The entry rows below carry eidData[2] as
                // their attribute.
                sensorDataEntity.setAttr(0);
                //cp,pp
                sensorDataEntity.setCp(eidData[5]);
                sensorDataEntity.setPp(eidData[6]);

                AppContext.getDb().insertOrReplace(sensorDataEntity);
                // The 16-bit count sets how many entry pairs follow. Each pair is a -114 info
                // block and a -113 data array.
                int len = getLength16();
                for(int i = 0; i < len; i++) {

                    byte[] eidInfo = readBytesTagMinus114();
                    int[] sensorData = readIntArrayTagMinus113();
                    // Both arrays of a pair are consumed first. A pair is skipped when either is
                    // missing or the info block has fewer than 8 bytes.
                    if(sensorData != null && eidInfo != null && eidInfo.length >= 8) {
                        long entryStartTime = ByteUtil.bytesToULong(eidInfo);
                        // Bytes 4-5 and 6-7 of the info block give cp and pp. The start time is
                        // derived from the whole info block.
                        int cp = ByteUtil.getUShort(eidInfo[4], eidInfo[5]);
                        int pp = ByteUtil.getUShort(eidInfo[6], eidInfo[7]);
                        // Each entry is its own row, keyed by device uuid and its own start time.
                        // insertOrReplace overwrites an entry with the same key.
                        SensorDataEntity sensorEntry = new SensorDataEntity(device.getUuid(), entryStartTime);
                        sensorEntry.setElm(eidData[1]);
                        sensorEntry.setAttr(eidData[2]);
                        sensorEntry.setCp(cp);
                        sensorEntry.setPp(pp);
                        sensorEntry.setYear(eidData[3]);
                        sensorEntry.setDay(eidData[4]);
                        sensorEntry.setData(sensorData);

                        ILogR.D(logTag, "rogoSensorData", Arrays.toString(sensorEntry.getData()));

                        AppContext.getDb().insertOrReplace(sensorEntry);

                    }
                }

            }
        }
    }
}
