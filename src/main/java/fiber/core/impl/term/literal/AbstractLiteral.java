package fiber.core.impl.term.literal;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

/**
 * "Abstract" implementation of {@link Literal}.
 */
abstract class AbstractLiteral extends AbstractTerm implements Literal {
    /**
     * @param location the location of the literal in the source code; may not be null
     * @param type the type of the literal; may not be null.
     */
    public AbstractLiteral(Location location, Type type) {
        // The type is fixed here and never recalculated, so every subclass must pass a non-null
        // type matching the literal kind.
        super(location, type);
    }

    /** Returns the specified type. */
    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // A literal's type is known at construction, so neither the resolver nor the build context
        // is consulted and no error can be reported.
        return type;
    }

    /** Returns true. */
    @Override
    public boolean isLiteral() {
        // Subclasses with subterms, such as collections, must override this instead of extending
        // this class.
        return true;
    }
}
