package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

/**
 * A reference to a named parameter of a function type. Its type comes from that signature.
 */
public class ParamReferenceImpl
    extends AbstractReference
    implements ParamReference
{
    /**
     * Used only for typing. Neither equals nor hashCode looks at it.
     */
    protected final FunctionType functionType;
    protected final String paramName;

    public ParamReferenceImpl(Location location, FunctionType functionType, String paramName) {
        super(location);
        this.functionType = functionType;
        this.paramName = paramName;
    }

    /**
     * @see fiber.core.api.term.ref.ParamReference#getParamName()
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * @see fiber.core.api.term.ref.ParamReference#getFunctionType()
     */
    public FunctionType getFunctionType() {
        return functionType;
    }

    /**
     * The type is that of the parameter of this name in the signature; a name the signature lacks
     * is reported and yields null.
     */
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // A name missing from the signature gets an internal-error message rather than a
        // user-facing one, and this term stays untyped.
        Type paramType = functionType.getParameterType(paramName);
        if (paramType == null) {
            buildContext.error(location, "internal error: parameter \"{0}\" undefined in signature", paramName);
        }
        return paramType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitParamReference(this);
    }

    /**
     * Equality depends only on the parameter name, so lambdas with the same body but different
     * parameter types stay equal, as LambdaImpl expects.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParamReferenceImpl that = (ParamReferenceImpl) o;

        return paramName.equals(that.paramName);
    }

    public int hashCode() {
        // Hashes the name only, to agree with equals.
        return paramName.hashCode();
    }
}
