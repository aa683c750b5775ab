package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.base.StringType;

/**
 * Implementation of {@link StringLiteral}.
 */
public class StringLiteralImpl extends AbstractLiteral implements StringLiteral {
    /** The string value of the literal. */
    private final String value;

    /**
     * @param location the location of the literal in the source code; may be null for shared
     * constants
     * @param type the type of the literal; may not be null
     * @param value the value of the literal; may not be null
     */
    public StringLiteralImpl(Location location, StringType type, String value) {
        super(location, type);
        // Not checked here. A null value would make equals and hashCode throw.
        this.value = value;
    }

    /** {@inheritDoc} */
    public String getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        // The same String that getValue returns, not a copy.
        return value;
    }

    /** Calls {@link TermVisitor#visitStringLiteral(StringLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitStringLiteral(this);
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

        final StringLiteralImpl that = (StringLiteralImpl) o;

        // Only the value is compared; location and type are ignored.
        return value.equals(that.value);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the value alone, so literals equal by value share a hash whatever their location
        // or type.
        return value.hashCode();
    }
}
