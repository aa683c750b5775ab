/*
 * Marks addition as a distinct binary term; implementations are told apart by type alone.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface PlusTerm extends BinaryTerm
{
}
