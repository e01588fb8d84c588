/*
 * Holds the live state of one object as a map from element id to its state block, created empty in
 * the constructor. getElementStates returns that same map instance, which getElementState also
 * fills on demand.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

public class IoTObjState {
    private String id;
    private HashMap<Integer, IoTElmStateBlock> elementStates;

    public IoTObjState(String id) {
        this.id = id;
        this.elementStates = new HashMap<>();
    }

    public String getId() {
        return id;
    }

    public HashMap<Integer, IoTElmStateBlock> getElementStates() {
        return elementStates;
    }

    /**
     * Synchronized check-then-insert: a first request for element 3 stores a new empty block under
     * 3 and returns it, and later calls return that same block, so callers never receive null and
     * their writes to it persist.
     */
    public synchronized IoTElmStateBlock getElementState(int elementId) {
        IoTElmStateBlock block = elementStates.get(elementId);
        if (block == null) {
            block = new IoTElmStateBlock();
            elementStates.put(elementId, block);
        }
        return block;
    }
}
