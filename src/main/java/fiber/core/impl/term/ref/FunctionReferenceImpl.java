/*
 * Reference term naming a function of a service. Its type is the function's signature, produced
 * only after the function's own terms type successfully; otherwise the calculated type is null.
 * Equality compares both the function and the service, while the hash uses the function alone.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.type.Type;

public class FunctionReferenceImpl
    extends AbstractReference
    implements FunctionReference
{
    /**
     * Owning service, kept only for getService and equality; it plays no part in typing or
     * hashing.
     */
    private final Service service;
    private final Function function;

    public FunctionReferenceImpl(Location location, Service service, Function function) {
        super(location);

        this.service = service;
        this.function = function;
    }

    /**
     * @see fiber.core.api.term.ref.FunctionReference#getFunctionName()
     */
    public String getFunctionName() {
        return function.getName();
    }

    /**
     * @see fiber.core.api.term.ref.FunctionReference#getService()
     */
    public Service getService() {
        return service;
    }

    /**
     * @see fiber.core.api.term.ref.FunctionReference#getFunction()
     */
    public Function getFunction() {
        return function;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // The signature is read only after typeTerms succeeds; a null result leaves the reference
        // without a calculated type.
        return function.typeTerms(resolver, buildContext) ? function.getSignature() : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitFunctionReference(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FunctionReferenceImpl that = (FunctionReferenceImpl) o;

        if (!function.equals(that.function)) return false;
        // Two references to equal functions through different services are not equal.
        if (!service.equals(that.service)) return false;

        return true;
    }

    /**
     * Hashing only the function stays consistent with equals, because equal references always have
     * equal functions; references to one function through different services merely share a hash.
     */
    public int hashCode() {
        return function.hashCode();
    }
}
