package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.base.LongType;

/**
 * Implementation of {@link LongLiteral}.
 */
public class LongLiteralImpl extends AbstractLiteral implements LongLiteral {
    /** The long value of the literal. */
    private final long value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public LongLiteralImpl(Location location, LongType type, long value) {
        super(location, type);
        this.value = value;
    }

    /** {@inheritDoc} */
    public long getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Long.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitLongLiteral(LongLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitLongLiteral(this);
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

        final LongLiteralImpl that = (LongLiteralImpl) o;

        if (value != that.value) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The high 32 bits are folded into the low ones, as in Long.hashCode; for example, 1L<<32
        // hashes to 1.
        return (int) (value ^ (value >>> 32));
    }
}
