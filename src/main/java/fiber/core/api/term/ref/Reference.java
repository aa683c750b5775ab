/*
 * Base for reference terms; getResolved returns a Reference, so resolving yields another reference
 * rather than any term.
 */
package fiber.core.api.term.ref;

import fiber.core.api.term.Term;

public interface Reference extends Term
{
    Reference getResolved();
}
