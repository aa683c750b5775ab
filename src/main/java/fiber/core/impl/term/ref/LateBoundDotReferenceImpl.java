package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

/**
 * A "base.name" reference whose target is known only once the base is typed; typing resolves it
 * to a property or method reference on the base's entity type.
 */
public class LateBoundDotReferenceImpl
    extends AbstractReference
    implements LateBoundDotReference
{
    protected final Term base;
    protected final String name;
    protected Reference resolved;

    public LateBoundDotReferenceImpl(Location location, Term base, String name) {
        super(location);
        this.base = base;
        this.name = name;
    }

    /**
     * The property or method reference this resolved to, or null before typing succeeded.
     */
    public Reference getResolved() {
        return resolved;
    }

    /**
     * Properties are tried before methods, as in TypeScopeImpl; an unknown name is reported with
     * the base type and yields null.
     */
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();
        // With an untyped base there is no type to look the name up in. The failure is passed on
        // with no error reported here.
        if (!base.calculateType(resolver, buildContext)) {
            return null;
        }

        // Resolved once only; a retry after a failed typing reuses the same reference.
        if (resolved == null) {
            TermFactory termFactory = resolver.getTermFactory();
            Type baseType = base.getType();
            // A base of a non-entity type never resolves, and it gets the error below.
            if (baseType.isEntity()) {
                Entity entity = (Entity) baseType;

                Property property = entity.getProperty(name);
                // Both lookups run, but a property shadows a method of the same name.
                Method method = entity.getMethod(name);
                if (property != null) {
                    resolved = termFactory.newPropertyReference(location, base, property);
                } else if (method != null) {
                    resolved = termFactory.newMethodReference(location, base, method);
                }
            }

            if (resolved == null) {
                buildContext.error(location, "could not resolve name \"{0}\" in the context of type \"{1}\"",
                    name, baseType.getExpression());
                return null;
            }
        }

        // The resolved reference does its own typing, and this term takes that type.
        return resolved.calculateType(resolver, buildContext) ? resolved.getType() : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLateBoundDotReference(this);
    }

    /**
     * Once resolved, this equals what its resolved reference equals, including that property or
     * method reference itself; before that, it equals an unresolved reference to the same name on
     * an equal base.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return resolved != null && resolved.equals(o);

        LateBoundDotReferenceImpl that = (LateBoundDotReferenceImpl) o;

        // Once resolved, base and name are no longer compared, only the resolved references.
        if (resolved != null) return resolved.equals(that.resolved);
        if (that.resolved != null) return false;

        return base.equals(that.base) && name.equals(that.name);
    }

    /**
     * Hashes like the resolved reference once there is one, to stay consistent with equals.
     */
    public int hashCode() {
        // Typing changes this hash. Do not keep these terms in hash-based sets or maps across
        // typing.
        return resolved != null ? resolved.hashCode() : 31 * base.hashCode() + name.hashCode();
    }
}
