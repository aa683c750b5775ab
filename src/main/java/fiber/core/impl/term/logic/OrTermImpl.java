package fiber.core.impl.term.logic;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.OrTerm;

/**
 * Implementation of {@link OrTerm}.
 */
public class OrTermImpl extends AbstractLogicalBinaryTerm implements OrTerm {
    /**
     * Creates a disjunction.
     * @param left the left subterm; may not be null.
     * @param right the right subterm; may not be null.
     * @param location the location of the term in the source code; may not be null;
     */
    public OrTermImpl(Term left, Term right, Location location) {
        // The location parameter comes last here, unlike AndTermImpl, but it is passed on in the
        // base order.
        super(location, left, right);
    }

    /** Calls {@link TermVisitor#visitOrTerm(OrTerm)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitOrTerm(this);
    }
}
