/*
 * Shared check for the equality operators. The inherited operand check's result must be an
 * equality type, and if it is, the term's own type becomes the boolean base type rather than the
 * operand type.
 */
package fiber.core.impl.term.equality;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

/**
 * Some common functionality for equality-testing binary operations.
 */
abstract class AbstractEqualityTestTerm extends AbstractBinaryTerm
{
    public AbstractEqualityTestTerm(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type operandType = super.checkOperands(resolver, buildContext);
        // A null from the inherited check passes through with no extra error. Otherwise, for
        // example, two integer operands give the type boolean.
        if (operandType != null) {
            if (operandType.isEqualityType())
                operandType = resolver.getBaseTypes().getBooleanType(); // these operators yield a boolean
            else {
                buildContext.error(location, "operands must be testable for equality");
                operandType = null;
            }
        }
        return operandType;
    }
}
