/*
 * Marker interface with no methods; apply implementations cast it to Analysis.
 */
package fiber.core.impl.parse.sable.node;

public interface Switch {
}
