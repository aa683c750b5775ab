package fiber.core.impl.term.logic;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.AndTerm;

/**
 * Implementation of {@link AndTerm}.
 */
public class AndTermImpl extends AbstractLogicalBinaryTerm implements AndTerm {
    /**
     * Creates a conjunction.
     * @param location the location of the term in the source code; may not be null;
     * @param left the left subterm; may not be null.
     * @param right the right subterm; may not be null.
     */
    public AndTermImpl(Location location, Term left, Term right) {
        // Operand checking comes from the logical base class, so both operands must share a common
        // boolean-compatible type.
        super(location, left, right);
    }

    /** Calls {@link TermVisitor#visitAndTerm(AndTerm)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitAndTerm(this);
    }
}
