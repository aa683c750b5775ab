/*
 * Marks less-than as a distinct binary term with no extra members.
 */
package fiber.core.api.term.order;

import fiber.core.api.term.BinaryTerm;

public interface LessTerm extends BinaryTerm
{
}
