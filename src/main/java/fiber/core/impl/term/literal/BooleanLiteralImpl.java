package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.base.BooleanType;

/**
 * Implementation of {@link BooleanLiteral}.
 */
public class BooleanLiteralImpl extends AbstractLiteral implements BooleanLiteral {
    /** The boolean value of the literal. */
    private final boolean value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public BooleanLiteralImpl(Location location, BooleanType type, boolean value) {
        super(location, type);
        // Both fields are final, so the literal is immutable and safe to use as a key in a case
        // map.
        this.value = value;
    }

    /** {@inheritDoc} */
    public boolean getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Boolean.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitBooleanLiteral(BooleanLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitBooleanLiteral(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison keeps a boolean literal from ever equalling a literal of another
        // kind with an equal boxed value.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BooleanLiteralImpl that = (BooleanLiteralImpl) o;

        if (value != that.value) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Only two hash values exist, 1 for true and 0 for false; location and type are ignored,
        // so equal values at different places collide.
        return (value ? 1 : 0);
    }
}
