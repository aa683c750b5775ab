/*
 * Shared operand check for the arithmetic binary terms. It runs the inherited operand check, then
 * turns a date result into the integer base type. Any other non-numeric result gets an error and
 * null, so the caller sees a failed check.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

/**
 * Some common functionality for arithmetic binary operations.
 */
abstract class AbstractArithmeticBinaryTerm extends AbstractBinaryTerm
{
    public AbstractArithmeticBinaryTerm(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type resultType = super.checkOperands(resolver, buildContext);
        // A null from the inherited check is passed through unchanged, with no further error added
        // here.
        if (resultType != null) {
            if (resultType.isSubtypeOf(resolver.getBaseTypes().getDateType()))
                resultType = resolver.getBaseTypes().getIntegerType(); // dates are represented for arithmetic as integers
            else if (!resultType.isNumericType()) {
                buildContext.error(location, "operands must be numeric or date values");
                resultType = null;
            }
        }
        return resultType;
    }
}
