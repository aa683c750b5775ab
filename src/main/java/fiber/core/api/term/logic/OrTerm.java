/*
 * Marks disjunction as a distinct binary term, adding nothing to BinaryTerm.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.BinaryTerm;

public interface OrTerm extends BinaryTerm
{
}
