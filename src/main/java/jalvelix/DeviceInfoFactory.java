package jalvelix;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;

/**
 * Builds a device record from a product model: one element, id 1, with the model's attributes.
 */
public class DeviceInfoFactory {

    public static DeviceEntity createDevice(String mac, ProductModel model) {
        // A null mac leaves the MAC unset.
        DeviceEntity device = mac == null ? new DeviceEntity() : new DeviceEntity(mac);
        // Without a model, the record gets no product id, protocol or elements.
        if (model != null) {
            device.setProductId(model.getModelId());
            device.setProtocol(model.getProtocol());
            HashMap<Integer, IoTElementInfo> elements = new HashMap<>();
            elements.put(1, new IoTElementInfo(model.getAttrs()));
            device.setElementIds(new int[]{1});
            device.setElementInfos(elements);
        }
        return device;
    }
}
