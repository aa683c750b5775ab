package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.base.CharType;

/**
 * Implementation of {@link CharacterLiteral}.
 */
public class CharacterLiteralImpl extends AbstractLiteral implements CharacterLiteral {
    /** The character value of the literal. */
    private final char value;

    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null
     * @param value the value of the literal
     */
    public CharacterLiteralImpl(Location location, CharType type, char value) {
        super(location, type);
        // The char is stored unchanged; widening it to int in hashCode gives a value from 0 to
        // 65535.
        this.value = value;
    }

    /** {@inheritDoc} */
    public char getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObjectValue() {
        return Character.valueOf(value);
    }

    /** Calls {@link TermVisitor#visitCharacterLiteral(CharacterLiteral)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitCharacterLiteral(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Location and type take no part in equality, so two literals with the same character from
        // different places are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CharacterLiteralImpl that = (CharacterLiteralImpl) o;

        return value == that.value;

    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The char widens to a non-negative int, so each value hashes to its own code unit, for
        // example 'A' to 65.
        return value;
    }
}
