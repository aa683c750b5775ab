package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.base.FloatType;

/**
 * Implementation of {@link FloatLiteral}.
 */
public class FloatLiteralImpl extends AbstractLiteral implements FloatLiteral {
    /** The float value of the literal. */
    private final float value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public FloatLiteralImpl(Location location, FloatType type, float value) {
        super(location, type);
        this.value = value;
    }

    /** {@inheritDoc} */
    public float getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Float.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitFloatLiteral(FloatLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitFloatLiteral(this);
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

        final FloatLiteralImpl that = (FloatLiteralImpl) o;

        // Float.compare makes NaN equal to NaN and -0.0f unequal to +0.0f, so equality is
        // reflexive for every value.
        if (Float.compare(that.value, value) != 0) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Both zeros hash to 0, and any other value hashes to its raw bits; equal values therefore
        // always hash alike.
        return (value != +0.0f ? Float.floatToIntBits(value) : 0);
    }
}
