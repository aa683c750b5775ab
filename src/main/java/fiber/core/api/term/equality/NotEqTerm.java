/*
 * Marks inequality as a distinct binary term, adding nothing to BinaryTerm.
 */
package fiber.core.api.term.equality;

import fiber.core.api.term.BinaryTerm;

public interface NotEqTerm extends BinaryTerm
{
}
