/*
 * Adds a primitive double getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface DoubleLiteral extends Literal
{
    double getValue();
}
