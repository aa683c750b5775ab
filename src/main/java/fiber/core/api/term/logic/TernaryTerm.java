/*
 * Groups three terms: a condition, a result for the true branch and one for the false branch.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.Term;

public interface TernaryTerm extends Term
{
    Term getConditionTerm();

    Term getIfTrueTerm();

    Term getIfFalseTerm();
}
