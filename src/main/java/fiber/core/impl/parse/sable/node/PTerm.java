/*
 * Abstract node type that ABoolTerm, AFloatTerm and AIndexTerm all extend.
 */
package fiber.core.impl.parse.sable.node;

public abstract class PTerm extends Node {
}
