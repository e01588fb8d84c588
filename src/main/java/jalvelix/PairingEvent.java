/*
 * Common base of the pairing events; it has no members or state of its own.
 */
package jalvelix;

public abstract class PairingEvent {
}
