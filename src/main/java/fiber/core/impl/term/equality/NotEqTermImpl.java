/*
 * Inequality term. Its typing comes from the equality base class, so testable operands yield a
 * boolean, and visitors receive it through visitNotEqTerm, just as the equality term does.
 */
package fiber.core.impl.term.equality;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.equality.NotEqTerm;

/**
 * Implementation of {@link fiber.core.api.term.equality.NotEqTerm}.
 */
public class NotEqTermImpl extends AbstractEqualityTestTerm implements NotEqTerm
{
    public NotEqTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitNotEqTerm(this);
    }
}
