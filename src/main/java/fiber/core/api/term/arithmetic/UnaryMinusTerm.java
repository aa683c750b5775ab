/*
 * Marks negation as a single-operand term by subtyping UnaryTerm with no extra members.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.UnaryTerm;

public interface UnaryMinusTerm extends UnaryTerm
{
}
