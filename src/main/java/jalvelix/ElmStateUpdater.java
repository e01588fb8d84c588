package jalvelix;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

/**
 * Writes one attribute state (attribute id first, then its values) into an element's state block.
 */
public class ElmStateUpdater {

    public static void updateAttrState(IoTElmStateBlock block, int[] attrState, boolean notify) {
        if (block != null && attrState != null && attrState.length > 0) {
            // Keyed by attribute id, so a later state for that attribute replaces the earlier one.
            // Example: [5, 1, 0] is stored under 5.
            block.getStatesNotNull().put(attrState[0], attrState);
        }
    }
}
