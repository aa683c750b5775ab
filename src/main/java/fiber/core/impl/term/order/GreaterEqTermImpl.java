/*
 * Greater-or-equal comparison term. Its typing comes entirely from the order-test base, and accept
 * dispatches to the visitor's greater-or-equal callback, returning whatever that callback returns.
 */
package fiber.core.impl.term.order;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.order.GreaterEqTerm;

public class GreaterEqTermImpl
    extends AbstractOrderTestTerm
    implements GreaterEqTerm
{
    public GreaterEqTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitGreaterEqTerm(this);
    }
}
