package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.base.DoubleType;

/**
 * Implementation of {@link DoubleLiteral}.
 */
public class DoubleLiteralImpl extends AbstractLiteral implements DoubleLiteral {
    /** The double value of the literal. */
    private final double value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public DoubleLiteralImpl(Location location, DoubleType type, double value) {
        super(location, type);
        this.value = value;
    }

    /** {@inheritDoc} */
    public double getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Double.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitDoubleLiteral(DoubleLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitDoubleLiteral(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DoubleLiteralImpl that = (DoubleLiteralImpl) o;

        // Double.compare treats NaN as equal to itself and -0.0 as different from +0.0, matching
        // Double.equals.
        if (Double.compare(that.value, value) != 0) {
            return false;
        }

        return true;

    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // -0.0 compares equal to +0.0 under !=, so both hash to 0 even though equals tells them
        // apart; that is consistent because equal objects still share a hash.
        long temp = (value != +0.0d) ? Double.doubleToLongBits(value) : 0L;
        // The two 32-bit halves are folded with XOR, as in Double.hashCode.
        return (int) (temp ^ (temp >>> 32));
    }
}
