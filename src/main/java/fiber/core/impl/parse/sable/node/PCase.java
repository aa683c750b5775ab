/*
 * Empty abstract Node subtype giving its subclasses one shared static type.
 */
package fiber.core.impl.parse.sable.node;

public abstract class PCase extends Node {
}
