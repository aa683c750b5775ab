/*
 * Addition term with its own operand check. A date plus an integer, in either order, yields the
 * date type. Otherwise both operands are coerced to their common type and rewritten to it. This
 * check does not call the arithmetic base check and does not require the common type to be
 * numeric.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.type.Type;

/**
 * Implementation of {@link PlusTerm}.
 */
public class PlusTermImpl extends AbstractArithmeticBinaryTerm implements PlusTerm
{
    public PlusTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type resultType;

        // Both operand types are read directly, so the operands must already carry calculated
        // types when this runs.
        Type leftType = left.getType();
        Type rightType = right.getType();
        // The left operand is tested for a date first. For example, date + 5 gives the date type,
        // while date + a string reports the right-argument error.
        if (leftType.isSubtypeOf(resolver.getBaseTypes().getDateType())) {
            if (rightType.isSubtypeOf(resolver.getBaseTypes().getIntegerType()))
                resultType = resolver.getBaseTypes().getDateType();
            else {
                buildContext.error(location, "right argument type is incompatible with date addition: {0}", rightType.getExpression());
                resultType = null;
            }
        }
        else if (rightType.isSubtypeOf(resolver.getBaseTypes().getDateType())) {
            if (leftType.isSubtypeOf(resolver.getBaseTypes().getIntegerType()))
                resultType = resolver.getBaseTypes().getDateType();
            else {
                buildContext.error(location, "left argument type is incompatible with date addition: {0}", leftType.getExpression());
                resultType = null;
            }
        }
        else {
            // No common coercion reports an incompatible-types error and leaves the result null,
            // with both operands left as they were.
            resultType = left.getType().getCommonCoercion(right.getType());
            if (resultType != null) {
                // The operand fields are replaced by the converted terms, so later stages see both
                // sides in the common type.
                left = left.asType(resultType);
                right = right.asType(resultType);
            }
            else
                buildContext.error(location, "operands have incompatible types: \"{0}\", \"{1}\"", left.getType().getExpression(), right.getType().getExpression());
        }

        return resultType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitPlusTerm(this);
    }
}
