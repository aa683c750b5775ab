/*
 * Multiplication term. It keeps the arithmetic base check, so numeric operands are accepted and
 * date operands are treated as integers, and it dispatches to visitMulTerm.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.MulTerm;

/**
 * Implementation of {@link MulTerm}.
 */
public class MulTermImpl extends AbstractArithmeticBinaryTerm implements MulTerm
{
    public MulTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitMulTerm(this);
    }
}
