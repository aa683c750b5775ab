/*
 * Describes a term carrying a function type together with a single body term.
 */
package fiber.core.api.term.function;

import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;

public interface Lambda extends Term
{
    FunctionType getType();

    Term getBody();
}
