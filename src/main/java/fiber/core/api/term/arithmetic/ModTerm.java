/*
 * Marks modulo as a distinct kind of binary term, with no members beyond BinaryTerm.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface ModTerm extends BinaryTerm
{
}
