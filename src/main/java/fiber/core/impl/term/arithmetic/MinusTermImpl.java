/*
 * Subtraction term that replaces the arithmetic base check with one that also accepts strings. It
 * takes the operand-agreement result, turns a date into the integer type, and rejects a type that
 * is neither numeric nor a string subtype.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.type.Type;

/**
 * Implementation of {@link MinusTerm}.
 */
public class MinusTermImpl extends AbstractArithmeticBinaryTerm implements MinusTerm
{
    public MinusTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        // This calls checkOperandAgreement instead of super.checkOperands, which skips the
        // numeric-or-date rule of the arithmetic base class. For example, if agreement yields the
        // string type, that type is returned unchanged as the result.
        Type resultType = super.checkOperandAgreement(buildContext);
        if (resultType != null) {
            if (resultType.isSubtypeOf(resolver.getBaseTypes().getDateType()))
                resultType = resolver.getBaseTypes().getIntegerType(); // dates are represented for arithmetic as integers
            else if (!resultType.isNumericType() && !resultType.isSubtypeOf(resolver.getBaseTypes().getStringType())) {
                buildContext.error(location, "operands must be numeric, date or string values");
                resultType = null;
            }
        }
        return resultType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitMinusTerm(this);
    }
}
