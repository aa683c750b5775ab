/*
 * Reference term to a property reached through a base term. Typing types the property's terms and
 * then the base term, and requires the base type to be an entity. It also checks that looking the
 * property up by name on that entity returns this very property object; only then is the
 * property's own type used. getBaseType is valid only after typing. Equality and hashing follow
 * the method-reference pattern, including delegation to late-bound dot references.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.NamedEntityChild;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;

/**
 * Implementation of a property reference.
 */
public class PropertyReferenceImpl
    extends AbstractReference
    implements PropertyReference
{
    protected final Term baseTerm;
    protected final Property property;

    public PropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location);
        this.baseTerm = baseTerm;
        this.property = property;
    }

    /**
     * @see fiber.core.api.term.ref.EntityChildReference#getBaseTerm()
     */
    public Term getBaseTerm() {
        return baseTerm;
    }

    /**
     * @see fiber.core.api.term.ref.PropertyReference#getBaseType()
     */
    public Entity getBaseType() {
        // The base type is taken from the base term's calculated type, so it cannot be known
        // before typing.
        if (!isTyped()) {
            throw new IllegalStateException("type not yet calculated");
        }

        // Typing returns a type only for an entity base, which is what lets this cast hold.
        return (Entity) baseTerm.getType();
    }

    public NamedEntityChild getEntityChild() {
        return property;
    }

    /**
     * @see fiber.core.api.term.ref.PropertyReference#getPropertyName()
     */
    public String getPropertyName() {
        return property.getName();
     }

    /**
     * @see fiber.core.api.term.ref.PropertyReference#getProperty()
     */
    public Property getProperty() {
        return property;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();
        // The || short-circuits, so the base term is typed only after the property's terms type
        // successfully; a failure in either step yields null.
        if (!property.typeTerms(resolver, buildContext) || !baseTerm.calculateType(resolver, buildContext)) {
            return null;
        }

        // A non-entity base is reported as an error at this term's location and falls through to
        // return null.
        if (!baseTerm.getType().isEntity()) {
            buildContext.error(location, "property reference \"{0}\" on a value of non-entity type \"{1}\"",
                property.getName(), baseTerm.getType().getExpression());
        } else {
            Entity entity = (Entity) baseTerm.getType();
            // The comparison is by identity: a different property object with the same name is
            // rejected as an internal error, and so is a name the entity does not define.
            if (property == entity.getProperty(property.getName())) {
                return property.getType();
            }

            buildContext.error(location, "internal error: property \"{0}\" incompatible or undefined on entity \"{1}\"",
                property.getName(), entity.getName());
        }

        return null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitPropertyReference(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // When the classes differ, a late-bound dot reference decides by calling o.equals(this);
        // any other class gives false.
        if (getClass() != o.getClass()) return o instanceof LateBoundDotReferenceImpl && o.equals(this);

        PropertyReferenceImpl that = (PropertyReferenceImpl) o;

        if (property != null ? !property.equals(that.property) : that.property != null) return false;
        if (baseTerm != null ? !baseTerm.equals(that.baseTerm) : that.baseTerm != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, with the usual 31 multiplier; null fields contribute 0.
     */
    public int hashCode() {
        int result;
        result = (baseTerm != null ? baseTerm.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        return result;
    }
}
