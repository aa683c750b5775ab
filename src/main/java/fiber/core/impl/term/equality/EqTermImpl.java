/*
 * Equality term. Its typing comes from the equality base class, so testable operands yield a
 * boolean, and visitors receive it through visitEqTerm.
 */
package fiber.core.impl.term.equality;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.equality.EqTerm;

/**
 * Implementation of {@link fiber.core.api.term.equality.EqTerm}.
 */
public class EqTermImpl extends AbstractEqualityTestTerm implements EqTerm
{
    public EqTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitEqTerm(this);
    }
}
