/*
 * Adds a primitive char getter next to Literal's inherited Object-valued accessor.
 */
package fiber.core.api.term.literal;

public interface CharacterLiteral extends Literal
{
    char getValue();
}
