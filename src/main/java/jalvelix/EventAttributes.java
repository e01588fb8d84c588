/*
 * Holds a device's event attribute ids; the setter stores the given array itself, not a copy.
 */
package jalvelix;

public class EventAttributes {
    private int[] eventAttrs;

    public int[] getEventAttrs() {
        return eventAttrs;
    }

    public void setEventAttrs(int[] eventAttrs) {
        this.eventAttrs = eventAttrs;
    }
}
