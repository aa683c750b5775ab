/*
 * Models a filter whose signature comes from a textual argument list and which carries a query
 * string unchanged. Parsing turns the argument list into a method type through a throwaway lambda;
 * typing falls back to a signature built from the ambient entity when none was parsed, runs the
 * inherited typing, and, when a query is present, rejects collection-typed parameters. Each phase
 * counts only its own errors and advances the build state only when that count is zero.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.type.Type;
import fiber.core.impl.DeclarationState;
import fiber.core.impl.type.MethodTypeImpl;

public class PassthroughFilterImpl extends AbstractFilter
        implements PassthroughFilter
{

    protected final String argumentsExpression;
    /**
     * Query text; here only its presence is tested, to switch on the collection-parameter check.
     */
    protected final String query;

    public PassthroughFilterImpl(Location location, String name, String argumentsExpression, String query)
    {
        super(location, name);
        this.argumentsExpression = argumentsExpression;
        this.query = query;
    }

    public boolean isPassthrough()
    {
        return true;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert structureBuilt();

        // Counts errors from this parse alone, so earlier failures elsewhere do not block this
        // filter.
        buildContext.pushErrorCount();

        // Parse the argument list as a lambda with a dummy body to obtain the signature:
        if (argumentsExpression != null && !argumentsExpression.equals("")) {
            // For example, arguments "a" become "{a| 0 }"; the body 0 is discarded and only the
            // lambda's type is kept.
            final String lambdaExpression = "{" + argumentsExpression + "| 0 }";
            final MethodLambda lambda = (MethodLambda) resolver.parseTerm(lambdaExpression, location, buildContext);
            if(lambda != null) {
                signature = lambda.getType();
            }
        }

        if (buildContext.popErrorCount() == 0) {
            buildState = DeclarationState.TERMS_PARSED;
            return true;
        } else {
            return false;
        }
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert termsParsed();

        buildContext.pushErrorCount();

        if (signature == null) {
            // A null or empty argument list leaves no signature, so one is built from the ambient
            // entity alone.
            signature = new MethodTypeImpl(resolver.getAmbientEntity());
        }

        // Errors from the inherited typing count toward the pop below; its return value is not
        // consulted.
        super.typeTerms(resolver, buildContext);

        if (query != null && query.length() > 0) {
            // One error is reported for each collection-typed parameter, so two such parameters
            // give two errors; without a query no check is made.
            for (Type paramType : signature.getParameterTypes()) {
                if (paramType.isCollectionType()) {
                    buildContext.error(location, "filter''s arguments list cannot contain collection types.");
                }
            }
        }

        if (buildContext.popErrorCount() == 0) {
            buildState = DeclarationState.TERMS_TYPED;
            return true;
        } else {
            return false;
        }
    }

    public String getArgumentsExpression()
    {
        return argumentsExpression;
    }

    public String getQuery()
    {
        return query;
    }

    public boolean equals(Object object)
    {
        if (this == object) return true;

        if (object == null || getClass() != object.getClass()) return false;

        return equalsHelper((PassthroughFilterImpl) object, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;

        if (declaration == null || getClass() != declaration.getClass()) return false;

        return equalsHelper((PassthroughFilterImpl) declaration, false);
    }

    protected boolean equalsHelper(PassthroughFilterImpl passthroughFilterImpl, boolean includeResolution)
    {
        if (includeResolution) {
            if (buildState != passthroughFilterImpl.buildState) return false;
            if (guardTerm != null ? !guardTerm.equals(passthroughFilterImpl.guardTerm) : passthroughFilterImpl.guardTerm != null) return false;
            if (signature != null ? !signature.equals(passthroughFilterImpl.signature) : passthroughFilterImpl.signature != null) return false;
        }
        // Name, argument list and query are compared in both modes, while build state, guard and
        // signature are compared only in full equality; name must be non-null here.
        if (!name.equals(passthroughFilterImpl.name)) return false;
        if (argumentsExpression != null ? !argumentsExpression.equals(passthroughFilterImpl.argumentsExpression) : passthroughFilterImpl.argumentsExpression !=
                null)
            return false;
        if (query != null ? !query.equals(passthroughFilterImpl.query) : passthroughFilterImpl.query != null) return false;

        return true;
    }

    public int hashCode()
    {
        // Hashes only fields that both equalities compare, so filters equal in either mode hash
        // alike.
        int result = name.hashCode();
        result = 29 * result + (argumentsExpression != null ? argumentsExpression.hashCode() : 0);
        result = 29 * result + (query != null ? query.hashCode() : 0);
        return result;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitPassthroughFilter(this);
    }

}
