/*
 * Reference term to a method reached through a base term. Typing first types the method's terms
 * and then the base term. It returns the method's signature only if the base term's type is a
 * subtype of the entity that signature belongs to; a mismatch is reported as an internal error.
 * Equality and hashing combine the base term and the method, and comparison against a late-bound
 * dot reference is delegated to that object.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.NamedEntityChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;

public class MethodReferenceImpl
    extends AbstractReference
    implements MethodReference
{
    protected final Term baseTerm;
    protected final Method method;

    public MethodReferenceImpl(Location location, Term baseTerm, Method method) {
        super(location);
        this.baseTerm = baseTerm;
        this.method = method;
    }

    /**
     * @see fiber.core.api.term.ref.EntityChildReference#getBaseTerm()
     */
    public Term getBaseTerm() {
        return baseTerm;
    }

    /**
     * @see fiber.core.api.term.ref.MethodReference#getBaseType()
     */
    public Entity getBaseType() {
        // type of the method signature is the same as the entity it belongs to.
        return method.getSignature().getEntity();
    }

    public NamedEntityChild getEntityChild() {
        return method;
    }

    /**
     * @see fiber.core.api.term.ref.MethodReference#getMethodName()
     */
    public String getMethodName() {
        return method.getName();
    }

    /**
     * @see fiber.core.api.term.ref.MethodReference#getMethod()
     */
    public Method getMethod() {
        return method;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // This is expected to run only while the term is still untyped; with assertions enabled, a
        // second calculation fails here.
        assert !isTyped();
        // The || short-circuits, so the base term is not typed when typing the method's terms
        // fails, and in either failure the result is null.
        if (!method.typeTerms(resolver, buildContext) || !baseTerm.calculateType(resolver, buildContext)) {
            return null;
        }

        MethodType methodType = method.getSignature();

        // A base whose type is a subtype of the method's entity is accepted, not only an exact
        // match.
        if (baseTerm.getType().isSubtypeOf(methodType.getEntity())) {
            return methodType;
        } else {
            // This error carries no location, unlike the errors in the property reference.
            buildContext.error("internal error: method type \"{0}\" disagrees with base term type \"{1}\"",
                methodType.getExpression(), baseTerm.getType().getExpression());
            return null;
        }
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitMethodReference(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // When the classes differ, the decision is handed to a late-bound dot reference by calling
        // o.equals(this), so both directions can agree; any other class gives false.
        if (getClass() != o.getClass()) return o instanceof LateBoundDotReferenceImpl && o.equals(this);

        MethodReferenceImpl that = (MethodReferenceImpl) o;

        if (method != null ? !method.equals(that.method) : that.method != null) return false;
        if (baseTerm != null ? !baseTerm.equals(that.baseTerm) : that.baseTerm != null) return false;

        return true;
    }

    /**
     * Hash over baseTerm then method with the usual 31 multiplier, using the same fields as
     * equals; a null field contributes 0.
     */
    public int hashCode() {
        int result;
        result = (baseTerm != null ? baseTerm.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
