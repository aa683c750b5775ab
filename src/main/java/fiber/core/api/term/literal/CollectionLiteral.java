/*
 * Exposes element terms by index, as a count, or as a whole collection, typed by CollectionType;
 * it extends Term, not Literal.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;
import fiber.core.api.type.CollectionType;

import java.util.Collection;

public interface CollectionLiteral extends Term
{
    CollectionType getType();

    int getSize();

    Term getElement( int index );

    Collection<Term> getElements();
}
