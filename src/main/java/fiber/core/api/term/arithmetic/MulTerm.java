/*
 * Marks multiplication as a distinct binary term, adding nothing to BinaryTerm.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface MulTerm extends BinaryTerm
{
}
