/*
 * Wraps a map of integer keys to int arrays, holding the given map itself.
 */
package jalvelix;

import java.util.HashMap;

public class AttrStatesMap {
    private HashMap<Integer, int[]> attrStates;

    public AttrStatesMap(HashMap<Integer, int[]> attrStates) {
        this.attrStates = attrStates;
    }

    public HashMap<Integer, int[]> getAttrStates() {
        return attrStates;
    }
}
