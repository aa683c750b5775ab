/*
 * Describes a term that pairs a target term with a collection of argument terms.
 */
package fiber.core.api.term.function;

import fiber.core.api.term.Term;

import java.util.Collection;

public interface Invocation extends Term
{
    Term getTarget();

    Collection<Term> getArguments();
}
