/*
 * Marks subtraction as a distinct binary term; it adds nothing to BinaryTerm.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface MinusTerm extends BinaryTerm
{
}
