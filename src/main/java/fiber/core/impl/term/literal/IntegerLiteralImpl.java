package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.base.IntegerType;

/**
 * Implementation of {@link IntegerLiteral}.
 */
public class IntegerLiteralImpl extends AbstractLiteral implements IntegerLiteral {
    /** The integer value of the literal. */
    private final int value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public IntegerLiteralImpl(Location location, IntegerType type, int value) {
        super(location, type);
        this.value = value;
    }

    /** {@inheritDoc} */
    public int getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Integer.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitIntegerLiteral(IntegerLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitIntegerLiteral(this);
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

        final IntegerLiteralImpl that = (IntegerLiteralImpl) o;

        // Only the int value is compared; location and type are ignored, so literals of the same
        // value from different places are equal.
        if (value != that.value) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The value itself is the hash, so for example 7 hashes to 7 and -1 to -1.
        return value;
    }
}
