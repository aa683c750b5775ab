package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractUnaryTerm;

/**
 * Implementation of {@link NotTerm}.
 */
public class NotTermImpl extends AbstractUnaryTerm implements NotTerm {
    /**
     * Creates a negation.
     * @param location the location of the term in the source code; may not be null.
     * @param operand the subterm; may not be null.
     */
    public NotTermImpl(Location location, Term operand) {
        super(location, operand);
    }

    /** Returns the operand type if the subterm is boolean, otherwise reports an error and returns null. */
    @Override
    protected Type checkOperand(Resolver resolver, BuildContext buildContext) {
        // The operand type must already be calculated, because it is read here without calling
        // calculateType.
        Type operandType = operand.getType();
        if (!operandType.isSubtypeOf(resolver.getBaseTypes().getBooleanType())) {
            buildContext.error(location, "operand must be boolean");
            // Returning null after the error tells the caller that type calculation failed.
            operandType = null;
        }
        return operandType;
    }

    /** Calls {@link TermVisitor#visitNotTerm(NotTerm)}. */
    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitNotTerm(this);
    }
}
