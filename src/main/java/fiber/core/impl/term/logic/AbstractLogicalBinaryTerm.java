package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

/**
 * "Abstract" implementation of {@link AndTerm} and {@link OrTerm}.
 */
abstract class AbstractLogicalBinaryTerm extends AbstractBinaryTerm {
    /**
     * Creates a new binary logical term.
     * @param location the location of the term in the source code; may not be null.
     * @param left the left subterm; may not be null;
     * @param right the right subterm; may not be null;
     */
    public AbstractLogicalBinaryTerm(Location location, Term left, Term right) {
        super(location, left, right);
    }

    /**
     * Reports a type error if the common operand type is not boolean.
     * @param resolver the lookup context; may not be null.
     * @param buildContext the build context; may not be null.
     * @return the common operand type if it is boolean, otherwise null.
     */
    @Override
    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        // The superclass finds the common operand type and reports its own errors; null from it
        // means an error was already reported, so none is added here.
        Type commonType = super.checkOperands(resolver, buildContext);
        if (commonType != null) {
            // A subtype of boolean is accepted and returned unchanged, so the result of the term
            // may be narrower than boolean.
            if (commonType.isSubtypeOf(resolver.getBaseTypes().getBooleanType())) {
                return commonType;
            }
            buildContext.error(location, "operands must be boolean values");
        }
        return null;
    }
}
