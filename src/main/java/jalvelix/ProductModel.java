/*
 * Adds no fields or methods to IoTProductModel and inherits all of its behavior.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

public class ProductModel extends IoTProductModel {
}
