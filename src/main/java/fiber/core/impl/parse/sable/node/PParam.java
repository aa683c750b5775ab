/*
 * Abstract Node subtype with no members, shared as a common static type.
 */
package fiber.core.impl.parse.sable.node;

public abstract class PParam extends Node {
}
