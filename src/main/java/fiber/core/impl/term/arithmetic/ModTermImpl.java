/*
 * Modulo term. It keeps the arithmetic base check, so numeric operands are accepted and date
 * operands are treated as integers, and it dispatches to visitModTerm.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.ModTerm;

/**
 * Implementation of {@link ModTerm}.
 */
public class ModTermImpl extends AbstractArithmeticBinaryTerm implements ModTerm
{
    public ModTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitModTerm(this);
    }
}
