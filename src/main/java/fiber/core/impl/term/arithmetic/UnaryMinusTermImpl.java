/*
 * Unary negation term that accepts only numeric operands. The operand's own type becomes the
 * result, and a non-numeric operand reports an error and yields null. Dates are not accepted here,
 * unlike in the binary arithmetic check.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.UnaryMinusTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractUnaryTerm;

/**
 * Implementation of {@link fiber.core.api.term.arithmetic.UnaryMinusTerm}.
 */
public class UnaryMinusTermImpl extends AbstractUnaryTerm implements UnaryMinusTerm
{
    public UnaryMinusTermImpl(Location location, Term operand) {
        super(location, operand);
    }

    @Override
    protected Type checkOperand(Resolver resolver, BuildContext buildContext) {
        // The result type is the operand type itself, so negating an integer term stays
        // integer-typed.
        Type operandType = operand.getType();
        if (!operandType.isNumericType()) {
            buildContext.error(location, "operand must be numeric");
            operandType = null;
        }
        return operandType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitUnaryMinusTerm(this);
    }
}
