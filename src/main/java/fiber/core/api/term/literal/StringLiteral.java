/*
 * Adds a String getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface StringLiteral extends Literal
{
    String getValue();
}
