package fiber.core.impl.term.logic;

import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;

/** Implementation of {@link SwitchCase}. */
public class SwitchCaseImpl implements SwitchCase {
    /** The selectorValue. */
    private final Literal selectorValue;

    /** The body. */
    private Term body;

    /**
     * @param selectorValue the selector value under which {@code body} is evaluated. May not be null.
     * @param body the body term that is returned for the selector value specified by the selectorValue parameter. May not be null.
     */
    public SwitchCaseImpl(Literal selectorValue, Term body) {
        this.selectorValue = selectorValue;
        this.body = body;
    }

    /** {@inheritDoc} */
    public Literal getSelectorValue() {
        return selectorValue;
    }

    /** {@inheritDoc} */
    public Term getBody() {
        return body;
    }

    /** {@inheritDoc} */
    public void setBody(Term body) {
        this.body = body;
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

        final SwitchCaseImpl that = (SwitchCaseImpl) o;

        // The body is mutable through setBody, so equality and the hash code can change after
        // typing; avoid using a case as a hash key before typing has finished.
        if (!body.equals(that.body)) {
            return false;
        }
        if (!selectorValue.equals(that.selectorValue)) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = selectorValue.hashCode();
        // 29 is the multiplier that mixes the selector and body hashes; it must stay in step with
        // equals, which compares exactly these two fields.
        result = 29 * result + body.hashCode();
        return result;
    }
}
