/*
 * Marks division as its own kind of binary term by subtyping BinaryTerm without adding members.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface DivTerm extends BinaryTerm
{
}
