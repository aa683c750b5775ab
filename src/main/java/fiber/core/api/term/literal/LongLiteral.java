/*
 * Adds a primitive long getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface LongLiteral extends Literal
{
    long getValue();
}
