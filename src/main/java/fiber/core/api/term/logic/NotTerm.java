/*
 * Marks logical negation as a single-operand term by subtyping UnaryTerm.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.UnaryTerm;

public interface NotTerm extends UnaryTerm
{
}
