/*
 * Strict greater-than comparison term. Its typing comes entirely from the order-test base, and
 * accept dispatches to the visitor's greater-than callback, returning whatever that callback
 * returns.
 */
package fiber.core.impl.term.order;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.order.GreaterTerm;

public class GreaterTermImpl
    extends AbstractOrderTestTerm
    implements GreaterTerm
{
    public GreaterTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitGreaterTerm(this);
    }
}
