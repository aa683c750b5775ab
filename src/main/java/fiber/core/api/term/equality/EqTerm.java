/*
 * Marks equality as a distinct binary term, with no members beyond BinaryTerm.
 */
package fiber.core.api.term.equality;

import fiber.core.api.term.BinaryTerm;

public interface EqTerm extends BinaryTerm
{
}
