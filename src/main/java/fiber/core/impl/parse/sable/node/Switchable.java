/*
 * Anything that accepts a Switch visitor through apply, which dispatches to a handler.
 */
package fiber.core.impl.parse.sable.node;

public interface Switchable {
	void apply(Switch sw);
}
