/*
 * Adds a primitive int getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface IntegerLiteral extends Literal
{
    int getValue();
}
