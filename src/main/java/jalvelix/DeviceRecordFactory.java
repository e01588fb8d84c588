/*
 * Builds a device record from hub specs. The product model lookup supplies the protocol and one
 * element, then productId, eid and label are taken from the specs.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTDeviceSpecs;

/**
 * Builds the record of a device the local hub describes.
 */
public class DeviceRecordFactory {

    public static DeviceEntity create(IoTDeviceSpecs specs) {
        // The found model must be a ProductModel for this cast. A null model gives a bare record
        // holding only the MAC.
        DeviceEntity device = DeviceInfoFactory.createDevice(specs.getMac(),
                (ProductModel) AppContext.findProductModel(specs.getProductId()));
        device.setProductId(specs.getProductId());
        device.setEid(specs.getEid());
        device.setLabel(specs.getLabel());
        return device;
    }
}
