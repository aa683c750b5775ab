/*
 * Adds a primitive boolean getter next to the Object-valued accessor inherited from Literal.
 */
package fiber.core.api.term.literal;

public interface BooleanLiteral extends Literal
{
    boolean getValue();
}
