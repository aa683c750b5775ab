/*
 * Pairs a literal selector value with a body term that setBody can replace after creation.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;

public interface SwitchCase
{
    Literal getSelectorValue();

    Term getBody();

    void setBody(Term body);
}
