/*
 * Division term. It keeps the arithmetic base check, so numeric operands are accepted and date
 * operands are treated as integers, and it dispatches to visitDivTerm.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.DivTerm;

/**
 * Implementation of {@link DivTerm}.
 */
public class DivTermImpl extends AbstractArithmeticBinaryTerm implements DivTerm
{
    public DivTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitDivTerm(this);
    }
}
