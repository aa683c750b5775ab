/*
 * Shared type check for the order comparison terms. The binary-term base checks the operands
 * first. If it yields a type that is ordered, the term is typed as boolean; otherwise an error is
 * reported at the term's location and null is returned.
 */
package fiber.core.impl.term.order;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

abstract class AbstractOrderTestTerm
    extends AbstractBinaryTerm
{
    public AbstractOrderTestTerm(Location location, Term left, Term right) {
        super(location, left, right);
    }

    @Override
    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type resultType = super.checkOperands(resolver, buildContext);
        // A null result from the base check skips the ordered test, so null passes straight
        // through without another error being added here.
        if (resultType != null) {
            if (resultType.isOrderedType()) {
                return resolver.getBaseTypes().getBooleanType();
            } else {
                buildContext.error(location, "operands must be ordered values");
            }
        }

        return null;
    }
}
