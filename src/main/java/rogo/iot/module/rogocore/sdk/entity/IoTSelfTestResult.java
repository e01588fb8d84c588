/*
 * Collects self-test readings grouped by element id, each element holding a list of int arrays in
 * the order they were added.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class IoTSelfTestResult {
    private HashMap<Integer, ArrayList<int[]>> attrValues;

    public IoTSelfTestResult() {
        this.attrValues = new HashMap<>();
    }

    public HashMap<Integer, ArrayList<int[]>> getAttrValues() {
        return attrValues;
    }

    public void addAttrValue(int elementId, int[] attrValue) {
        // computeIfAbsent creates the list on first use, so adding two arrays for element 0 leaves
        // one list of size two under key 0.
        attrValues.computeIfAbsent(elementId, k -> new ArrayList<>()).add(attrValue);
    }
}
