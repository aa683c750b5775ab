/*
 * Models an identifier property of an entity: a data property that always reports itself as an id,
 * records whether its value is generated, and adds id-specific type checks after the inherited
 * type fixing. Those checks read the ambient entity's id properties from the resolver, so a lone
 * id and one part of a composite id come out differently. Equality, unresolved equality, equality
 * ignoring terms and styles, and the hash each extend the inherited version with the generated
 * flag.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.EntityChildVisitor;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;

public class IdPropertyImpl extends DataPropertyImpl
        implements IdProperty
{

    /**
     * Whether the id value is generated; compared in all three equalities and folded into the
     * hash.
     */
    private final boolean generated;

    public IdPropertyImpl(Location location, String name, String typeExpression, boolean generated, int length)
    {
        super(location, name, typeExpression, null, null, false, true, false, length, null, null);

        this.generated = generated;
    }

    public boolean isId()
    {
        return true;
    }

    public boolean isGenerated()
    {
        return generated;
    }

    public Object accept(EntityChildVisitor entityChildVisitor)
    {
        return entityChildVisitor.visitIdProperty(this);
    }

    @Override
    protected void fixType(Resolver resolver, BuildContext buildContext)
    {
        super.fixType(resolver, buildContext);

        // The id checks run only when the current error count is zero, so a type that already
        // failed is not reported again here.
        if (buildContext.getCurrentErrorCount() == 0) {
            if (type.isNonPersistentEntity()) {
                buildContext.error(location, "an id property can not be a non-persistent entity");
            } else if (type.isCollectionType()) {
                buildContext.error(location, "an id property can not be a collection");
            } else if (type.equals(resolver.getAmbientEntity())) {
                buildContext.error(location, "an id property can not be of the Entity type it identifies");
            } else if (type.isPersistentEntity()) {
                // With two or more id properties on the ambient entity the association becomes
                // MANY_TO_ONE; a single id gives ONE_TO_ONE.
                cardinality = (resolver.getAmbientEntity().getIdProperties().size() > 1 ?
                        DataProperty.AssociationCardinality.MANY_TO_ONE :
                        DataProperty.AssociationCardinality.ONE_TO_ONE);
            } else if (!type.isEntity()) {
                // A non-entity id is marked unique only when it is the sole id: one id gives true,
                // two ids give false for each.
                unique = (resolver.getAmbientEntity().getIdProperties().size() <= 1);
            }
        }
    }

    public boolean equals(Object object)
    {
        if (this == object) return true;

        if (object == null || getClass() != object.getClass()) return false;

        if (!super.equals(object)) return false;

        IdPropertyImpl that = (IdPropertyImpl) object;

        if (generated != that.generated) return false;

        return true;
    }

    @Override
    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;

        if (declaration == null || getClass() != declaration.getClass()) return false;

        if (!super.unresolvedEquals(declaration)) return false;

        IdPropertyImpl that = (IdPropertyImpl) declaration;

        if (generated != that.generated) return false;

        return true;
    }

    @Override
    public boolean equalsModuloTermsAndStyles(Property property)
    {
        if (this == property) return true;

        if (property == null || getClass() != property.getClass()) return false;

        if (!super.equalsModuloTermsAndStyles(property)) return false;

        IdPropertyImpl that = (IdPropertyImpl) property;

        if (generated != that.generated) return false;

        return true;
    }

    @Override
    public void setRequiresCoreResolution(boolean requiresCoreResolution)
    {
        // Core resolution cannot be switched off for an id: false throws, and true is accepted
        // without changing any state.
        if (! requiresCoreResolution) {
            throw new IllegalArgumentException("Id properties must always require core resolution.");
        }
    }

    public int hashCode()
    {
        int result = super.hashCode();
        // Example: an inherited hash of 10 gives 290 when not generated and 291 when generated.
        result = 29 * result + (generated ? 1 : 0);
        return result;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitIdProperty(this);
    }

}
