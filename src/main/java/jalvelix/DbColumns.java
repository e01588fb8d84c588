package jalvelix;

/**
 * Column lists for lookups on several columns; the values go in an Object[] in the same order.
 */
public class DbColumns {
    /**
     * These are FeatureRecord's key columns in LocalStore, so a lookup passes new Object[]{devId,
     * id} in this order.
     */
    public static final String DEVID_ID = "devId,id";
    public static final String FEATURE_BY_DEVICE = DEVID_ID;
    public static final String GROUP_BY_TYPE_AND_LOCATION = "type,locationId";
    public static final String MEMBER_BY_GROUP_AND_DEVICE = "groupId,deviceId";
    public static final String IR_CFM_WHERE = "smartId,targetId";
    public static final String SENSOR_CFM_WHERE = "smartId,devId";
    public static final String SENSOR_DATA_WHERE = "devId,startTime";
    public static final String SMARTID_OTHERTYPE = "smartId,otherType";
}
