/*
 * Adds a primitive float getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface FloatLiteral extends Literal
{
    float getValue();
}
