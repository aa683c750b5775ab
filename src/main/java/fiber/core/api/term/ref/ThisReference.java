/*
 * Marks a distinct kind of Reference and adds no members of its own.
 */
package fiber.core.api.term.ref;

public interface ThisReference extends Reference
{
}
