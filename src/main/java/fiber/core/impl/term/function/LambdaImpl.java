/*
 * Lambda term whose type is a function type given at construction. Typing fills in that function
 * type's return type from the body's calculated type and returns the same function type object. A
 * lambda counts as typed once its return type is set. Equality and hashing depend on the body
 * alone.
 */
package fiber.core.impl.term.function;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

/**
 * Implementation of {@link Lambda}.
 */
public class LambdaImpl extends AbstractTerm implements Lambda
{
    private final Term body;

    public LambdaImpl(Location location, FunctionType functionType, Term body) {
        super(location, functionType);
        this.body = body;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // This may run only while the return type is unset. If the body fails to type, the return
        // type stays null, and the function type is still returned.
        assert !isTyped();

        if (body.calculateType(resolver, buildContext))
            ((FunctionType) type).setReturnType(body.getType());

        return type;
    }

    /**
     * The typed state is read from the shared function type, so setting its return type elsewhere
     * also marks this lambda as typed.
     */
    public boolean isTyped() {
        return ((FunctionType) type).getReturnType() != null;
    }

    public FunctionType getType() {
        return (FunctionType) type;
    }

    public Term getBody() {
        return body;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLambda(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LambdaImpl lambda = (LambdaImpl) o;

        if (body != null ? !body.equals(lambda.body) : lambda.body != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return body != null ? body.hashCode() : 0;
    }
}
