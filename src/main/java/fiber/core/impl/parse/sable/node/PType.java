/*
 * Memberless abstract Node subtype that serves as a shared type for subclasses.
 */
package fiber.core.impl.parse.sable.node;

public abstract class PType extends Node {
}
