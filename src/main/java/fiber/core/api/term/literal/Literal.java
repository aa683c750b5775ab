/*
 * Base for literal terms, giving each one an Object-typed value that subtypes pair with typed
 * getters.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

public interface Literal extends Term
{
    Object getObjectValue();
}
